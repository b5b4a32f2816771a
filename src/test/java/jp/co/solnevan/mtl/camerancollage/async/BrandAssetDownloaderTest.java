/*
 * Checks that BrandAssetDownloader fetches each pending brand asset from the URL prefix that the
 * brand record gives its type, writes it under the storage directory and clears it from the
 * not-downloaded list. A local HTTP server answers only paths whose folder digit equals the
 * trailing number of the file name, and echoes the path as the body, so an asset fetched from the
 * wrong prefix gets a 404. The listener records the outcome in a field that the test polls while
 * it pumps the main looper.
 */
package jp.co.solnevan.mtl.camerancollage.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;

@RunWith(RobolectricTestRunner.class)
public class BrandAssetDownloaderTest {

    private HttpServer server;
    /**
     * Set by whichever listener callback runs first; it stays null while the download is still
     * going, which is what the wait loop tests.
     */
    private String result = null;

    @After
    public void stopServer() {
        // The server is null if the test failed before creating it, so it is stopped only when it
        // exists.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void eachAssetIsFetchedFromItsTypesUrlAndMarkedDownloaded() throws Exception {
        // Serves /t<type>/.../<type>.<ext> only when the folder names the asset's own type.
        final Pattern own = Pattern.compile("/t(\\d)/.*?(\\d+)\\.(png|json)");
        // Port 0 makes the system pick a free port, which is read back below to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Matcher m = own.matcher(path);
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            // A path whose folder digit and trailing file number agree, e.g. "/t3/.../3.png", gets
            // 200 with its own path as the body; "/t3/.../5.png" gets 404.
            boolean ok = m.matches() && m.group(1).equals(m.group(2));
            // Length -1 sends a 404 with no body.
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (ok) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The base ends in "/t", so each type's prefix is its digit plus a slash, e.g. base + "3/"
        // for backgrounds.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/t";

        BrandCatalog brand = new BrandCatalog();
        brand.setKeyStr("shop");
        brand.setName("Shop");
        brand.setStampIdsText(base + "1/");
        brand.setFrameIdsText(base + "2/");
        brand.setBgIdsText(base + "3/");
        brand.setLabelIdsText(base + "4/");
        brand.setTemplateIdsText(base + "5/");
        brand.setTemplateV2IdsText(base + "6/");
        brand.setTemplateV3IdsText(base + "7/");
        new BrandDao().saveBrand(brand);
        BrandAssetDao dao = new BrandAssetDao();
        // One asset for each type from 1 to 7, named with its own type number so the server can
        // compare that number with the folder digit.
        for (int type = 1; type <= 7; type++) {
            BrandAsset asset = new BrandAsset();
            asset.setKeyStr("shop");
            asset.setType(type);
            asset.setLocation(2);
            asset.setName(String.valueOf(type));
            dao.save(asset);
        }

        BrandAssetDownloader.BrandAssetPaths paths = new BrandAssetDownloader.BrandAssetPaths();
        paths.loadFrom(new BrandDao().getBrandByKey("shop"));
        List<BrandAsset> pending = dao.findNotDownloaded("shop");
        // All seven saved assets must be pending before the run, or the final checks would pass
        // without any download.
        assertEquals(7, pending.size());
        new BrandAssetDownloader(RuntimeEnvironment.getApplication(), paths, pending,
                new BrandAssetDownloader.DownloadListener() {
                    public void onProgress(float progress) {}
                    public void onSuccess() { result = "success"; }
                    public void onFailure() { result = "failure"; }
                    public void onCancel() { result = "cancel"; }
                }).execute();
        // Waits up to 20 seconds; each pass sleeps, then idles the main looper so that callbacks
        // posted there run and set result.
        for (long end = System.currentTimeMillis() + 20000; result == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("success", result);
        assertTrue(dao.findNotDownloaded("shop").isEmpty());
        for (BrandAsset asset : pending) {
            File file = new File(paths.storageDir, asset.getDefaultPath());
            String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // The file holds the request path the server echoed, so a body starting with
            // "/t<type>/" shows it came from its own type's prefix.
            assertTrue(body, body.startsWith("/t" + asset.getType() + "/"));
        }
    }
}

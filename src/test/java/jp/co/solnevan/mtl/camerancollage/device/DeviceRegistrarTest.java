/*
 * Checks DeviceRegistrar's registration post against a local HTTP server whose reply status the
 * test sets. A system property points registration at the server; each request body is queued and
 * parsed as a form. A 500 reply must leave no UUID in settings or on disk, and a later 200 reply
 * must post the token, locale, app and OS versions and UTC offset with a new UUID, which is then
 * stored in settings and a file and returned by getDeviceUuid.
 */
package jp.co.solnevan.mtl.camerancollage.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrarTest {

    /**
     * Capacity one: the server adds each body and register polls it out, so each call reads only
     * its own post.
     */
    private final BlockingQueue<String> posts = new ArrayBlockingQueue<>(1);
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile int status;

    /** Registers and waits for the registration's own thread to end; returns the posted form. */
    private Map<String, String> register(String token) throws Exception {
        // Threads alive before the call are recorded; any thread that appears afterwards is joined
        // for up to 10 seconds so the registration's result is kept before the checks run.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        DeviceRegistrar.registerDevice(token);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10000);
            }
        }
        Map<String, String> form = new HashMap<>();
        // The body is split on "&" and each pair at its first "=", without URL-decoding, e.g.
        // "a=b&c=d" gives {a=b, c=d}.
        for (String pair : posts.poll(10, TimeUnit.SECONDS).split("&")) {
            form.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return form;
    }

    @Test
    public void registrationPostsTheDeviceAndKeepsItsUuidOnlyOnSuccess() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Length 2 matches the "ok" body written next.
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        // Set before any register call so the posts reach this server, and cleared in finally so
        // no later test sees it.
        System.setProperty("camerancollage.registration.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/devices");
        try {
            status = 500;
            Map<String, String> failed = register("token1");
            // After the 500 reply neither settings nor the UUID file may hold the UUID that was
            // sent.
            assertEquals("", AppSettings.getInstance().getUuid());
            assertFalse(new File(StorageUtils.getUuidPath()).exists());

            status = 200;
            Map<String, String> form = register("token2");
            assertEquals("token2", form.get("deviceToken"));
            assertEquals("en_US", form.get("locale"));
            assertEquals("1.0", form.get("appVer"));
            assertEquals(Build.VERSION.RELEASE, form.get("osVer"));
            // The raw offset is in milliseconds, sent as a decimal string.
            assertEquals(String.valueOf(TimeZone.getDefault().getRawOffset()), form.get("utcDiff"));
            // Nothing was kept after the failure, so the second post carries a fresh UUID, now stored.
            assertFalse(form.get("uuid").equals(failed.get("uuid")));
            assertEquals(form.get("uuid"), AppSettings.getInstance().getUuid());
            assertEquals(form.get("uuid"), FileUtils.readFileToString(StorageUtils.getUuidPath()));
            assertEquals(form.get("uuid"), DeviceRegistrar.getDeviceUuid());
        } finally {
            System.clearProperty("camerancollage.registration.url");
            server.stop(0);
        }
    }
}

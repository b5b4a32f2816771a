/*
 * Robolectric tests that open the create-collage screen with a brand id extra and check what it
 * starts: the editor for free layouts and templates, brand material downloads and their failure
 * dialog, a brand ads page, and the first-run tutorial. A local HttpServer on an ephemeral port
 * answers every material URL a test's brand points at. Tests steer it through shared fields: a
 * latch that holds each request, a flag that turns answers into 404s, and counters of requests
 * received and answered. Helpers open the screen, tap list cells by tag, build the editor from the
 * started intent, and pump the main looper while background work finishes.
 */
package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.solnevan.mtl.camerancollage.fragment.BrandLoadingFragment;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.widget.CCCanvas;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/**
 * Jobs of the create-collage screen, opened the way the home screen opens it (extra_brand_id).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateCollageJobsTest {

    /** A brand's template: bg, framed photo slot and label of brand %1$s, a stamp of brand %2$s. */
    private static final String SHOP_TEMPLATE = "{\"canvasSize\":\"rect\",\"brandKeyStr\":\"%1$s\",\"items\":["
            + "{\"type\":\"bg\",\"brandKeyStr\":\"%1$s\",\"zOrder\":0,\"id\":1},"
            + "{\"type\":\"photo_stub\",\"zOrder\":1,\"width\":100,\"height\":100,\"frameId\":1,\"frameBrandKeyStr\":\"%1$s\"},"
            + "{\"type\":\"stamp\",\"brandKeyStr\":\"%2$s\",\"zOrder\":2,\"id\":1,\"width\":40,\"height\":40},"
            + "{\"type\":\"text\",\"brandKeyStr\":\"%1$s\",\"zOrder\":3,\"label\":1,\"width\":200,\"height\":50,"
            + "\"text\":\"Hi\",\"fontColor\":\"#FF171717\",\"fontKeyStr\":\"kranky\",\"textAlign\":\"center\"}]}";

    /** The database outlives a test, so each test's brand gets a key of its own. */
    private static int brandCount;
    /**
     * This test's brand key, also written into every template the server sends, so served
     * templates always name the current test's brand.
     */
    private String shop;

    private HttpServer server;
    /**
     * Counted on arrival, before the handler waits on the gate; compared with answered to tell
     * when no response is still in flight.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted only after the response stream is closed, so requests == answered means every
     * handler has finished.
     */
    private final AtomicInteger answered = new AtomicInteger();
    /**
     * Starts open (count 0), so await returns at once. A test replaces it with a count of 1 before
     * opening the screen to hold every request until countDown; the handler reads the field per
     * request, so the swap must come first.
     */
    private CountDownLatch gate = new CountDownLatch(0);
    /**
     * When true, every request gets a 404 with no body, so every download fails.
     */
    private boolean failing;
    /**
     * An 8x8 PNG, served for any non-JSON path and written as template thumbnails.
     */
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        // Marks the tutorial as shown so it does not cover the screen; tutorialChoice turns it
        // back off.
        TutorialManager.setCreateCollageShown(true);
        // The tap gate is app-wide and outlives a test's clock, as a closed screen would reset it.
        ClickGuard.release(null);
        // Pre-increment, so the first test gets "shop1", the next "shop2", and so on.
        shop = "shop" + (++brandCount);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // Serves /t<type>/... for any file of that type: PNG bytes, or a shop template for .json.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path; the type folder is not read, only the .json suffix.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                // An interrupt is swallowed so the response is still sent.
                gate.await();
            } catch (InterruptedException ignored) {
            }
            String path = exchange.getRequestURI().getPath();
            // The template's format is filled with the shop at request time, using it for both
            // brand keys.
            byte[] body = path.endsWith(".json")
                    ? String.format(SHOP_TEMPLATE, shop, shop).getBytes(StandardCharsets.UTF_8) : png;
            // Length -1 tells HttpServer there is no body, matching the skipped write below.
            exchange.sendResponseHeaders(failing ? 404 : 200, failing ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (!failing) {
                    os.write(body);
                }
            }
            answered.incrementAndGet();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on the gate before stopping, since stop(0) does not
        // wait for exchanges.
        gate.countDown();
        server.stop(0);
    }

    private void idle() {
        // Runs the main-looper tasks due now without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds (background downloads and thumbnails). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 s, asserting before each idle, so a condition that never
        // holds fails as "timed out" instead of hanging.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private CreateCollageActivity open(String brandKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateCollageActivity.class);
        // The brand row must already exist (built in, or added by addShop), or getBrandByKey gives
        // nothing to take an id from.
        intent.putExtra("extra_brand_id", new BrandDao().getBrandByKey(brandKey).getId());
        // setup drives the activity through create, start and resume; the idle then runs what
        // those posted.
        CreateCollageActivity activity = Robolectric.buildActivity(CreateCollageActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the list cell tagged "type&name" and returns the intent the screen started. */
    private Intent tap(CreateCollageActivity activity, String key) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Cells bind asynchronously, so the tag may appear only after some looper passes.
        waitFor(() -> list.findViewWithTag(key) != null);
        list.findViewWithTag(key).performClick();
        idle();
        // Pops the started intent; null when the tap started nothing, as while template materials
        // are still downloading.
        return shadowOf(activity).getNextStartedActivity();
    }

    private CollageEditActivity edit(Intent intent) {
        CollageEditActivity editor = Robolectric.buildActivity(CollageEditActivity.class, intent).setup().get();
        idle();
        // An editor that finishes during setup rejected its intent; the cut-off template test
        // builds one directly for that reason.
        assertFalse(editor.isFinishing());
        return editor;
    }

    private static CCCanvas canvasOf(CollageEditActivity editor) {
        return (CCCanvas) editor.findViewById(R.id.collage_canvas);
    }

    /** A brand row whose material URLs point at this machine's server, one folder per type. */
    private void addShop(String key, boolean[] downloaded) {
        // Base ends in "/t", so the seven folders are /t1/ to /t7/, numbered like the asset types
        // added below.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/t";
        BrandCatalog brand = new BrandCatalog();
        brand.setKeyStr(key);
        brand.setName("Shop " + key);
        brand.setStampIdsText(base + "1/");
        brand.setFrameIdsText(base + "2/");
        brand.setBgIdsText(base + "3/");
        brand.setLabelIdsText(base + "4/");
        brand.setTemplateIdsText(base + "5/");
        brand.setTemplateV2IdsText(base + "6/");
        brand.setTemplateV3IdsText(base + "7/");
        new BrandDao().saveBrand(brand);
        // One asset named "001" per type 1 to 7, downloaded as downloaded[type - 1] says, so the
        // array needs seven entries.
        for (int type = 1; type <= 7; type++) {
            BrandAsset asset = new BrandAsset();
            asset.setKeyStr(key);
            asset.setType(type);
            asset.setLocation(2);
            asset.setName("001");
            asset.setDownloaded(downloaded[type - 1]);
            new BrandAssetDao().save(asset);
        }
    }

    /**
     * All false: no material of the brand is on the device.
     */
    private static final boolean[] NONE = new boolean[7];

    /** This test's shop with every material downloaded, its template 001 on the device as given. */
    private void addShopWithTemplate(String json) throws Exception {
        // Every material marked downloaded, so opening the screen starts no brand download.
        addShop(shop, new boolean[] {true, true, true, true, true, true, true});
        // Type 6 is the asset the list shows as "templateV2&001".
        BrandAsset template = new BrandAssetDao().findByName(shop, 6, "001");
        File file = new File(StorageUtils.getBrandsRootPath(), template.buildPath("", "json"));
        // Creates the folder for the JSON file; the thumbnail is then written to the path the
        // asset builds with the "png" extension.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (FileOutputStream out = new FileOutputStream(new File(StorageUtils.getBrandsRootPath(), template.buildPath("", "png")))) {
            out.write(png);
        }
    }

    @Test
    public void freeLayoutsOpenTheEditorOnANewSquareOrRectCollage() throws Exception {
        // The "default" brand exists without addShop.
        long brandId = new BrandDao().getBrandByKey("default").getId();
        for (String shape : new String[] {"square", "rect"}) {
            // Each shape opens a fresh screen, since the tap finishes or leaves the previous one;
            // tags are "shape&shape".
            Intent intent = tap(open("default"), shape + "&" + shape);
            assertEquals(CollageEditActivity.class.getName(), intent.getComponent().getClassName());
            // frag 1 marks a free layout; templates in other tests arrive with frag 2.
            assertEquals(1, intent.getIntExtra("frag", 0));
            assertEquals(brandId, intent.getLongExtra("brand_id", 0));
            CCCanvas canvas = canvasOf(edit(intent));
            assertEquals(640, canvas.getCanvasWidth());
            // Both shapes are 640 wide; square is 640 high, rect 960.
            assertEquals("square".equals(shape) ? 640 : 960, canvas.getCanvasHeight());
        }
    }

    @Test
    public void builtinTemplateShowsItsThumbnailAndOpensAsANewCollage() throws Exception {
        CreateCollageActivity activity = open("default");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Walks from b008 up to b001 so each template row is scrolled into view: b008 goes to row
        // 3 + 7/2 = 6, b001 to row 3. It waits until the thumbnail drawable is set, not just the
        // cell.
        for (int i = 8; i >= 1; i--) {
            // rows: header, free layouts, header, then two templates a row
            list.scrollToPosition(3 + (i - 1) / 2);
            String key = "templateV2&b00" + i;
            waitFor(() -> list.findViewWithTag(key) != null
                    && ((ImageView) list.findViewWithTag(key)).getDrawable() != null);
        }

        // b002 is the right-hand template of the first template row.
        Intent intent = tap(activity, "templateV2&b002");
        assertEquals(2, intent.getIntExtra("frag", 0));
        assertEquals(2, intent.getIntExtra("start_type", 0));
        // Id of the collage saved from the template before the editor starts.
        long id = intent.getLongExtra("collage_id", 0);
        // The screen closes itself once it hands off to the editor.
        assertTrue(activity.isFinishing());
        assertEquals(960, canvasOf(edit(intent)).getCanvasHeight());
        // made by this version: no notice about multi-line labels over its text
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // bg, three photo slots (one framed), stamp and text, as in b002.json
        CollageStore store = new CollageStore();
        // Loads the saved collage back from the store and counts its objects.
        assertEquals(6, store.loadCollageFromEntity(id, new CollageEditActivity.LoadCounter(),
                store.findCollageEntity(id)).getObjectCount());
    }

    @Test
    public void brandMaterialsDownloadFromTheBrandsUrlsWhenTheScreenOpens() throws Exception {
        addShop(shop, NONE);
        // Taken before opening, because afterwards every asset is downloaded.
        List<BrandAsset> pending = new BrandAssetDao().findNotDownloaded(shop);
        // Holding every request keeps the loading fragment up long enough to assert it.
        gate = new CountDownLatch(1);
        CreateCollageActivity activity = open(shop);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BrandLoadingFragment.TAG));
        gate.countDown();

        // The loading fragment is removed when downloads end.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(BrandLoadingFragment.TAG) == null);
        assertTrue(new BrandAssetDao().findNotDownloaded(shop).isEmpty());
        for (BrandAsset asset : pending) {
            // Template types 6 and 7 are saved as .json via buildPath; other types at their
            // default path, which also names the file on failure.
            assertTrue(asset.getDefaultPath(), new File(StorageUtils.getBrandsRootPath(),
                    asset.getType() >= 6 ? asset.buildPath("", "json") : asset.getDefaultPath()).isFile());
        }
        // The rebuilt list shows the downloaded templates from their files.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The rebuilt list loads the V3 thumbnail from the downloaded files.
        waitFor(() -> list.findViewWithTag("templateV3&001") != null
                && ((ImageView) list.findViewWithTag("templateV3&001")).getDrawable() != null);
        assertNotNull(list.findViewWithTag("templateV2&001"));
    }

    @Test
    public void cancelStopsTheBrandDownloadAndSaysItFailed() throws Exception {
        // Closed before the screen opens, so the first request blocks in the handler.
        gate = new CountDownLatch(1);
        addShop(shop, NONE);
        CreateCollageActivity activity = open(shop);
        // Ensures a download is in progress before cancelling.
        waitFor(() -> requests.get() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_cancel).performClick();
        idle();
        // Releases the held requests, then waits until each one received has been answered, so no
        // late response lands after the asserts.
        gate.countDown();
        waitFor(() -> answered.get() == requests.get());
        idle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag(BrandLoadingFragment.TAG));
        // Cancelling left all seven materials not downloaded.
        assertEquals(7, new BrandAssetDao().findNotDownloaded(shop).size());
        assertFailedDialog("Shop " + shop);
    }

    @Test
    public void failedBrandDownloadShowsTheFailedDialog() throws Exception {
        // Every request now gets a 404 with no body.
        failing = true;
        addShop(shop, NONE);
        CreateCollageActivity activity = open(shop);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(BrandLoadingFragment.TAG) == null);
        // Some materials remain not downloaded after the failures.
        assertFalse(new BrandAssetDao().findNotDownloaded(shop).isEmpty());
        assertFailedDialog("Shop " + shop);
    }

    private void assertFailedDialog(String brandName) {
        // The message must carry the brand name addShop gave, "Shop " plus the key.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_message_material_downlaod_failed, brandName),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void templateMaterialsMissingAreFetchedWithProgressThenTheTemplateOpens() throws Exception {
        // The shop's template is on the device; its stamp, of another brand, is not.
        addShopWithTemplate(String.format(SHOP_TEMPLATE, shop, shop + "x"));
        // The template's stamp belongs to shop + "x", whose materials are all missing, so opening
        // the template needs a download first.
        addShop(shop + "x", NONE);
        gate = new CountDownLatch(1);
        CreateCollageActivity activity = open(shop);
        // While the stamp downloads, the tap starts nothing.
        assertNull(tap(activity, "templateV2&001"));
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        // Max 1: the stamp is the only missing material the template uses.
        assertEquals(1, progress.getMax());
        gate.countDown();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("start_type", 0));
        // Progress reached its max of one item before the editor was started.
        assertEquals(1, progress.getProgress());
        // The stamp, type 1 asset "001" of the other brand, is now marked downloaded.
        assertTrue(new BrandAssetDao().findByName(shop + "x", 1, "001").isDownloaded());
        edit(intent);
    }

    @Test
    public void aCutOffTemplateOpensNothingAndTheEditorCloses() throws Exception {
        // Only the first 40 characters of the template, so its JSON is cut off.
        addShopWithTemplate(String.format(SHOP_TEMPLATE, shop, shop).substring(0, 40));
        Intent intent = tap(open(shop), "templateV2&001");
        // -1 as collage_id: no collage was made from the template.
        assertEquals(-1, intent.getLongExtra("collage_id", 0));
        // Built directly because edit() asserts that the editor does not finish.
        CollageEditActivity editor = Robolectric.buildActivity(CollageEditActivity.class, intent).setup().get();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void brandPageShowsOnceForReadyDownloadedAds() throws Exception {
        BrandDao dao = new BrandDao();
        BrandCatalog brand = dao.getBrandByKey("default");
        // Ready and busy both set on the default brand, with its index page written below.
        brand.setReady(true);
        brand.setBusy(true);
        dao.saveBrand(brand);
        File index = new File(StorageUtils.getIndexHtmlPath("default"));
        index.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(index)) {
            out.write("<html><body>brand</body></html>".getBytes(StandardCharsets.UTF_8));
        }

        // The first open starts the ads screen instead of staying on the list.
        Intent intent = shadowOf(open("default")).getNextStartedActivity();
        assertEquals(CollageAdsActivity.class.getName(), intent.getComponent().getClassName());
        CollageAdsActivity ads = Robolectric.buildActivity(CollageAdsActivity.class, intent).setup().get();
        WebView web = (WebView) ads.findViewById(R.id.webView_ads);
        assertEquals(StorageUtils.getIndexFileUrl("default"), shadowOf(web).getLastLoadedUrl());

        // A second open starts nothing: the page shows once.
        assertNull(shadowOf(open("default")).getNextStartedActivity());
    }

    /** Opens the screen on its first run with the given tutorial variant and taps through it. */
    private Intent tutorialChoice(int layoutType, int choice) throws Exception {
        // Cleared so the tutorial appears on this open.
        TutorialManager.setCreateCollageShown(false);
        // The preference picks the tutorial variant; commit writes it before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ab_test_tutorial_create_collage", layoutType).commit();
        CreateCollageActivity activity = open("default");
        assertTrue(TutorialManager.isCreateCollageVisible(activity));
        // Taps next, next, then the given choice, moving the main clock one second before each
        // tap.
        for (int id : new int[] {R.id.tutorial_create_collage_p1_next_button,
                R.id.tutorial_create_collage_p2_next_button, choice}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity.findViewById(id).performClick();
        }
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunTutorialShowsOnceAndItsRectChoiceOpensTheRectLayout() throws Exception {
        Intent intent = tutorialChoice(1, R.id.tutorial_freelayout_rect);
        assertEquals(1, intent.getIntExtra("frag", 0));
        // The extra defaults to true here, so false must come from the intent.
        assertFalse(intent.getBooleanExtra("canvas_is_square", true));

        assertFalse(TutorialManager.isCreateCollageVisible(open("default")));
    }

    @Test
    public void tutorialTemplateChoiceOpensTheFirstListedTemplate() throws Exception {
        // Variant 2 leads to the template choice page.
        Intent intent = tutorialChoice(2, R.id.tutorial_template_p3_a_left_square);
        assertEquals(2, intent.getIntExtra("start_type", 0));
        // b001, the square template left in the first row, not b002 (rect) on its right
        assertEquals(640, canvasOf(edit(intent)).getCanvasHeight());
    }
}

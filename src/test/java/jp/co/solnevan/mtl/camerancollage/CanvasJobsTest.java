package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.collage.BgObject;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoStubObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateBgObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateLayout;
import jp.co.solnevan.mtl.camerancollage.fragment.CollageEditTrimFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.LayoutSelectorFragment;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.widget.CCCanvas;
import jp.co.solnevan.mtl.camerancollage.widget.CCFrameWidthIndicator;

/**
 * Issue 11 through the editor as the create screen and the album open it: layouts, canvas
 * gestures, template slots and undo, driven by clicks and MotionEvents on the real views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CanvasJobsTest {
    private Context ctx;
    private ActivityController<CollageEditActivity> controller;
    private CollageEditActivity editor;
    private CCCanvas canvas;
    private CollageObjectManager data;
    private long downTime;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    /** Closing the editor also opens the app-wide click gate for the next test's clicks. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // ---- driving the app ----

    /** Runs the main looper until the AsyncTask pool has finished and every posted result ran. */
    private void idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done;
        do {
            while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
                Thread.yield();
            }
            done = pool.getCompletedTaskCount();
            shadowOf(Looper.getMainLooper()).idle();
        } while (pool.getTaskCount() != done);
    }

    private void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    private void click(int id) {
        wait(600);
        View v = editor.findViewById(id);
        assertTrue(v.performClick());
        idle();
    }

    private void start(Intent intent) throws Exception {
        intent.setClass(ctx, CollageEditActivity.class);
        controller = Robolectric.buildActivity(CollageEditActivity.class, intent).setup();
        editor = controller.get();
        idle();
        canvas = (CCCanvas) editor.findViewById(R.id.collage_canvas);
        Field f = CollageEditActivity.class.getDeclaredField("collageData");
        f.setAccessible(true);
        data = (CollageObjectManager) f.get(editor);
    }

    /** A new collage, as the create screen's free layout buttons open it. */
    private void openNew(boolean square) throws Exception {
        start(new Intent().putExtra("frag", 1).putExtra("canvas_is_square", square)
                .putExtra("brand_id", new BrandDao().getBrandByKey("default").getId()));
    }

    /** A stored collage, as the album opens it. */
    private void openStored(long collageId, int startType) throws Exception {
        start(new Intent().putExtra("frag", 2).putExtra("collage_id", collageId).putExtra("start_type", startType));
    }

    /** Answers the picker the editor started last with the given photo files. */
    private Intent pick(int pickMode, String... paths) {
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(pickMode, picker.getIntExtra("pickmode", 0));
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("pickmode", pickMode)
                .putExtra("use_mode", picker.getIntExtra("use_mode", 0)).putExtra("picked_uris", paths));
        idle();
        return picker;
    }

    private void addPhotos(int n) {
        click(R.id.btn_collage_edit_footer_menu);
        click(R.id.btn_collage_edit_footer_menu_add_photo_img);
        String[] paths = new String[n];
        for (int i = 0; i < n; i++) {
            paths[i] = photo("p" + i + ".png");
        }
        pick(2, paths);
        wait(600);
    }

    private String photo(String name) {
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        String path = new File(ctx.getFilesDir(), name).getAbsolutePath();
        BitmapUtils.saveBitmap(b, path, Bitmap.CompressFormat.PNG);
        return path;
    }

    private List<PhotoObject> photos() {
        return data.getNonTemplatePhotos();
    }

    /** Sends one touch event to the canvas; xy are canvas-unit pairs, one per finger. */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i] * canvas.getCanvasScale();
            coords[i].y = (xy[2 * i + 1] + canvas.getCanvasOffsetY()) * canvas.getCanvasScale();
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent ev = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        canvas.dispatchTouchEvent(ev);
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        wait(600);
    }

    /** Where a selected object's corner button sits (sx, sy = -1 or 1), as the canvas maps it. */
    private float[] corner(CollageObject o, int sx, int sy) {
        float[] p = {sx * (o.getWidth() * o.getScaleX() / 2 + 2), sy * (o.getHeight() * o.getScaleY() / 2 + 2)};
        Matrix m = new Matrix();
        m.postRotate(o.getRotation());
        m.postTranslate(o.getX(), o.getY());
        m.mapPoints(p);
        return p;
    }

    private void press(float[] p) {
        tap(p[0], p[1]);
        wait(600);
    }

    private void undo() {
        click(R.id.btn_undo);
    }

    // ---- layout ----

    private LayoutSelectorFragment openLayoutSelector() {
        click(R.id.btn_collage_edit_footer_menu);
        click(R.id.btn_collage_edit_footer_menu_layout_img);
        wait(600);
        return (LayoutSelectorFragment) editor.getSupportFragmentManager().findFragmentByTag(LayoutSelectorFragment.TAG);
    }

    private View page(LayoutSelectorFragment selector) {
        ViewPager pager = (ViewPager) selector.getView().findViewById(R.id.view_pager);
        for (Fragment f : selector.getChildFragmentManager().getFragments()) {
            if (f != null && f.getView() != null && f.getArguments().getInt("position") == pager.getCurrentItem()) {
                return f.getView();
            }
        }
        throw new AssertionError("no page");
    }

    private void pickSlot(LayoutSelectorFragment selector, int id) {
        wait(600);
        assertTrue(page(selector).findViewById(id).performClick());
        idle();
    }

    @Test
    public void layoutSnapsPhotosIntoItsCellsAndNoneFreesThem() throws Exception {
        openNew(true);
        addPhotos(2);
        float x0 = photos().get(0).getX(), y0 = photos().get(0).getY();
        LayoutSelectorFragment selector = openLayoutSelector();
        // "none" and the two square layouts for two photos, each with its thumbnail
        View page = page(selector);
        for (int id : new int[] {R.id.img_picker_item_1, R.id.img_picker_item_2, R.id.img_picker_item_3}) {
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
            assertNotNull(((android.widget.ImageView) page.findViewById(id)).getDrawable());
        }
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.img_picker_item_4).getVisibility());

        pickSlot(selector, R.id.img_picker_item_2); // s2_1: one photo above the other
        assertEquals(View.VISIBLE, page(selector).findViewById(R.id.check_picker_item_2).getVisibility());
        PhotoObject top = photos().get(0), bottom = photos().get(1);
        assertTrue(top.isLayout() && bottom.isLayout());
        assertEquals(320, top.getX(), 1);
        assertEquals(320, bottom.getX(), 1);
        assertEquals(640, top.getY() + bottom.getY(), 1);
        assertNotEquals(top.getY(), bottom.getY(), 100);

        pickSlot(selector, R.id.img_picker_item_1); // none
        assertEquals(View.VISIBLE, page(selector).findViewById(R.id.check_picker_item_1).getVisibility());
        assertEquals(View.GONE, page(selector).findViewById(R.id.check_picker_item_2).getVisibility());
        assertFalse(top.isLayout() || bottom.isLayout());
        assertEquals(x0, photos().get(0).getX(), 0.01);
        assertEquals(y0, photos().get(0).getY(), 0.01);
    }

    @Test
    public void frameWidthChangesTheGapBetweenCells() throws Exception {
        openNew(true);
        addPhotos(2);
        LayoutSelectorFragment selector = openLayoutSelector();
        pickSlot(selector, R.id.img_picker_item_3); // s2_2: side by side
        PhotoObject left = photos().get(0);
        float scale = left.getScaleX();
        assertTrue(left.containLayout(20, 320));

        // Drag the knob (352 px track, 32 px knob, at 0.28) to the end of the track: the frame gets wider.
        View indicator = selector.getView().findViewById(R.id.frame_width_indicator);
        float[] xs = {0.28f * 352 + 16, 250, 368};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent ev = MotionEvent.obtain(0, i, actions[i], xs[i], 30, 0);
            indicator.dispatchTouchEvent(ev);
            ev.recycle();
        }
        idle();
        assertFalse(left.containLayout(20, 320));
        assertTrue(left.containLayout(60, 320));
        assertTrue(left.getScaleX() < scale);
    }
}

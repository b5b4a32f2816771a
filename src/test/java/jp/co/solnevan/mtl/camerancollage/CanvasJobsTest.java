/*
 * Robolectric tests that open CollageEditActivity with the intents the create screen and album
 * send, drive it with real clicks, MotionEvents sent to the CCCanvas and faked photo picker
 * results, and check the editor's private CollageObjectManager. setUp routes AsyncTasks through a
 * counting thread pool; idle waits on those counts and drains the main looper until no new task
 * starts, and wait first advances the virtual clock so delayed posts and timed gestures fire. Each
 * test opens one editor, and tearDown closes it and clears the database and settings singletons.
 */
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
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoStubObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateLayout;
import jp.co.solnevan.mtl.camerancollage.fragment.CollageEditTrimFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.LayoutSelectorFragment;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.widget.CCCanvas;

/**
 * The editor as the create screen and the album open it: layouts, canvas
 * gestures, template slots and undo, driven by clicks and MotionEvents on the real views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasJobsTest {
    private Context ctx;
    private ActivityController<CollageEditActivity> controller;
    private CollageEditActivity editor;
    private CCCanvas canvas;
    private CollageObjectManager data;
    /**
     * Time of the last ACTION_DOWN; every later event of the same gesture carries it, as
     * MotionEvent requires.
     */
    private long downTime;

    /**
     * Raised when a task is handed to the pool and when it returns; idle compares the two.
     */
    private final AtomicInteger tasksStarted = new AtomicInteger();
    private final AtomicInteger tasksDone = new AtomicInteger();

    /** The editor's AsyncTasks run on worker threads that the test counts, so it can wait for them. */
    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        final ExecutorService workers = Executors.newCachedThreadPool();
        // Every AsyncTask the editor executes goes through this executor, so its work runs on real
        // threads that the counters track.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                // Counted before the pool gets the task, so idle sees it as pending even before a
                // worker picks it up.
                tasksStarted.incrementAndGet();
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            tasksDone.incrementAndGet();
                        }
                    }
                });
            }
        });
    }

    /**
     * Closing the editor also opens the app-wide click gate for the next test's clicks. The
     * settings and database singletons hold this test's application; they are dropped so the
     * next test in this sandbox starts like a new process (seeding its own brand files).
     */
    @After
    public void tearDown() {
        if (controller != null) {
            // pause, stop and destroy run the activity's own teardown before the singletons are
            // dropped.
            controller.pause().stop().destroy();
        }
        // The database is closed before its instance field is cleared, so the next test opens a
        // fresh connection; the field names "instance" are read by reflection and must match those
        // classes.
        CollageDatabase.getInstance(ctx).close();
        ReflectionHelpers.setStaticField(CollageDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
    }

    // ---- driving the app ----

    /** Runs the main looper until every started task has finished and its posted result ran. */
    private void idle() {
        int started;
        do {
            // Snapshot of the tasks started so far; the spin waits for them, then the looper
            // delivers their posted results, which may start more tasks, so the loop repeats until
            // a pass starts none.
            started = tasksStarted.get();
            while (tasksDone.get() < started) {
                Thread.yield();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasksStarted.get() != started);
    }

    private void wait(int ms) {
        // Advances the virtual clock by ms, running posts due within it, then waits for any tasks
        // they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    private void click(int id) {
        // 600 ms is more than ClickGuard's 500 ms interval, so a gated click right after the
        // previous one is not dropped as a double tap; performClick returns true only when the
        // view has a click listener.
        wait(600);
        View v = editor.findViewById(id);
        assertTrue(v.performClick());
        idle();
    }

    private void start(Intent intent) throws Exception {
        // setClass fixes the target, so callers pass only extras; setup runs create, start and
        // resume, and idle lets the editor's loading tasks finish before its views are read.
        intent.setClass(ctx, CollageEditActivity.class);
        controller = Robolectric.buildActivity(CollageEditActivity.class, intent).setup();
        editor = controller.get();
        idle();
        canvas = (CCCanvas) editor.findViewById(R.id.collage_canvas);
        // collageData is private, so it is read by reflection; renaming that field breaks every
        // test.
        Field f = CollageEditActivity.class.getDeclaredField("collageData");
        f.setAccessible(true);
        data = (CollageObjectManager) f.get(editor);
    }

    /** A new collage, as the create screen's free layout buttons open it. */
    private void openNew(boolean square) throws Exception {
        // "frag" 1 with the canvas shape and the id of the "default" brand, which must already
        // exist in the database.
        start(new Intent().putExtra("frag", 1).putExtra("canvas_is_square", square)
                .putExtra("brand_id", new BrandDao().getBrandByKey("default").getId()));
    }

    /** A stored collage, as the album opens it. */
    private void openStored(long collageId, int startType) throws Exception {
        // "frag" 2 opens a stored collage; start_type is passed as given, 0 for the saved collage
        // and 2 for an imported template below.
        start(new Intent().putExtra("frag", 2).putExtra("collage_id", collageId).putExtra("start_type", startType));
    }

    /** Answers the picker the editor started last with the given photo files. */
    private Intent pick(int pickMode, String... paths) {
        Intent picker = shadowOf(editor).getNextStartedActivity();
        // Fails unless the started activity is the photo picker with the expected mode; the result
        // then carries the same extras PhotoPickerActivity.returnPickedUris sends back, with
        // use_mode copied from the request. The request is returned so tests can read what the
        // editor asked for.
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(pickMode, picker.getIntExtra("pickmode", 0));
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("pickmode", pickMode)
                .putExtra("use_mode", picker.getIntExtra("use_mode", 0)).putExtra("picked_uris", paths));
        idle();
        return picker;
    }

    private void addPhotos(int n) {
        click(R.id.btn_collage_edit_footer_menu);
        // The add-photo item starts the picker in mode 2, several photos, and pick answers with n
        // files p0.png to p(n-1).png.
        click(R.id.btn_collage_edit_footer_menu_add_photo_img);
        String[] paths = new String[n];
        for (int i = 0; i < n; i++) {
            paths[i] = photo("p" + i + ".png");
        }
        pick(2, paths);
        wait(600);
    }

    private String photo(String name) {
        // A 160 by 120 solid color PNG in the app's files directory; a later call with the same
        // name overwrites it.
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        String path = new File(ctx.getFilesDir(), name).getAbsolutePath();
        BitmapUtils.saveBitmap(b, path, Bitmap.CompressFormat.PNG);
        return path;
    }

    private List<PhotoObject> photos() {
        // Layout cells and free photos, without template photos.
        return data.getNonTemplatePhotos();
    }

    /** Sends one touch event to the canvas; xy are canvas-unit pairs, one per finger. */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0 to n-1 in order, so id and index agree in every event.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Canvas units become view pixels: x times the canvas scale, y shifted by the canvas
            // offset and then scaled. With scale 1.5 and offset 20, (100, 50) becomes (150, 105).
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
        // Only the looper runs here, not the tasks, and virtual time does not move, so long-press
        // or double-tap timing needs a wait afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            // Four equal steps: dx 40 moves to x+10, x+20, x+30 and x+40 before the up.
            touch(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        wait(600);
    }

    /** Where a selected object's corner button sits (sx, sy = -1 or 1), as the canvas maps it. */
    private float[] corner(CollageObject o, int sx, int sy) {
        // Half the scaled size plus 2 units out from the center toward the chosen corner, then
        // turned by the object's rotation and moved to its center, as Matrix postRotate then
        // postTranslate apply them. An unturned 100 by 80 object at scale 1 centered on (320, 320)
        // gives (372, 362) for (1, 1).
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
        // Null if the editor has no fragment under that tag.
        return (LayoutSelectorFragment) editor.getSupportFragmentManager().findFragmentByTag(LayoutSelectorFragment.TAG);
    }

    private View page(LayoutSelectorFragment selector) {
        ViewPager pager = (ViewPager) selector.getView().findViewById(R.id.view_pager);
        for (Fragment f : selector.getChildFragmentManager().getFragments()) {
            // The pager keeps neighbour pages alive, so the page is the child whose "position"
            // argument matches the current item; children without a view are skipped.
            if (f != null && f.getView() != null && f.getArguments().getInt("position") == pager.getCurrentItem()) {
                return f.getView();
            }
        }
        throw new AssertionError("no page");
    }

    private void pickSlot(LayoutSelectorFragment selector, int id) {
        wait(600);
        // The slot is looked up in the current page only.
        assertTrue(page(selector).findViewById(id).performClick());
        idle();
    }

    @Test
    public void layoutSnapsPhotosIntoItsCellsAndNoneFreesThem() throws Exception {
        openNew(true);
        addPhotos(2);
        // The free position, compared after choosing none below.
        float x0 = photos().get(0).getX(), y0 = photos().get(0).getY();
        LayoutSelectorFragment selector = openLayoutSelector();
        // "none" and the two square layouts for two photos, each with its thumbnail
        View page = page(selector);
        // Two photos have two layouts in PhotoLayout's table, s2_1 and s2_2, so the page shows
        // none plus two layouts and no fourth slot.
        for (int id : new int[] {R.id.img_picker_item_1, R.id.img_picker_item_2, R.id.img_picker_item_3}) {
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
            assertNotNull(((android.widget.ImageView) page.findViewById(id)).getDrawable());
        }
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.img_picker_item_4).getVisibility());

        pickSlot(selector, R.id.img_picker_item_2); // s2_1: one photo above the other
        assertEquals(View.VISIBLE, page(selector).findViewById(R.id.check_picker_item_2).getVisibility());
        PhotoObject top = photos().get(0), bottom = photos().get(1);
        assertTrue(top.isLayout() && bottom.isLayout());
        // s2_1 is "1,1", two rows on 640 by 640: cells (0,0,640,320) and (0,320,640,640) with
        // centers (320,160) and (320,480), so x is 320 and the ys add up to 640 and differ by 320.
        assertEquals(320, top.getX(), 1);
        assertEquals(320, bottom.getX(), 1);
        assertEquals(640, top.getY() + bottom.getY(), 1);
        assertNotEquals(top.getY(), bottom.getY(), 100);

        pickSlot(selector, R.id.img_picker_item_1); // none
        assertEquals(View.VISIBLE, page(selector).findViewById(R.id.check_picker_item_1).getVisibility());
        assertEquals(View.GONE, page(selector).findViewById(R.id.check_picker_item_2).getVisibility());
        assertFalse(top.isLayout() || bottom.isLayout());
        // Choosing none puts photos back where they were before any layout.
        assertEquals(x0, photos().get(0).getX(), 0.01);
        assertEquals(y0, photos().get(0).getY(), 0.01);

        undo(); // back to s2_1
        assertTrue(top.isLayout() && bottom.isLayout());
        assertEquals(320, top.getX(), 1);
        undo(); // back to no layout at all
        assertFalse(top.isLayout() || bottom.isLayout());
        assertNull(data.getLayoutInfo());
    }

    @Test
    public void theNoneButtonTakesTheMarkFromThePickedLayoutAndGivesItBack() throws Exception {
        openNew(true);
        addPhotos(2);
        LayoutSelectorFragment selector = openLayoutSelector();
        pickSlot(selector, R.id.img_picker_item_2);
        wait(600);
        // The none button sits on the selector itself, not on a page, and has its own mark.
        assertTrue(selector.getView().findViewById(R.id.img_picker_item_none_square).performClick());
        idle();
        View noneMark = selector.getView().findViewById(R.id.check_picker_none);
        assertEquals(View.VISIBLE, noneMark.getVisibility());
        assertEquals(View.GONE, page(selector).findViewById(R.id.check_picker_item_2).getVisibility());
        pickSlot(selector, R.id.img_picker_item_3);
        assertEquals(View.GONE, noneMark.getVisibility());
    }

    @Test
    public void frameWidthChangesTheGapBetweenCells() throws Exception {
        openNew(true);
        addPhotos(2);
        LayoutSelectorFragment selector = openLayoutSelector();
        // s2_2 is "c1,1": two 320-wide columns, so (20, 320) lies in the left cell at the default
        // frame width.
        pickSlot(selector, R.id.img_picker_item_3); // s2_2: side by side
        PhotoObject left = photos().get(0);
        float photoScale = left.getScaleX();
        assertTrue(left.containLayout(20, 320));

        // Drag the knob (352 px track, 32 px knob, at 0.28, drawn for a 720 px wide screen) to the
        // end of the track: the frame gets wider.
        View indicator = selector.getView().findViewById(R.id.frame_width_indicator);
        float scale = indicator.getResources().getDisplayMetrics().widthPixels / 720f;
        // The knob center starts at 0.28 × 352 + 16 = 114.56 px on a 720 px screen, moves to 250
        // and is released at 368, the end of the track plus half the knob, all scaled to the test
        // screen's width.
        float[] xs = {(0.28f * 352 + 16) * scale, 250 * scale, 368 * scale};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent ev = MotionEvent.obtain(0, i, actions[i], xs[i], 30, 0);
            indicator.dispatchTouchEvent(ev);
            ev.recycle();
        }
        idle();
        // The wider frame moves the left cell's left edge past x 20 but not past 60, and the photo
        // is scaled down to fit the smaller cell.
        assertFalse(left.containLayout(20, 320));
        assertTrue(left.containLayout(60, 320));
        assertTrue(left.getScaleX() < photoScale);
    }

    @Test
    public void canvasSizeButtonsSwitchTheShapeAndDropTheBackground() throws Exception {
        openTemplate("b005");
        // Template b005 opens on a square canvas with a background.
        assertTrue(canvas.isSquare());
        assertNotNull(data.getBackground());
        openLayoutSelector();
        click(R.id.btn_layout_canvas_size_rect);
        assertEquals(960, canvas.getCanvasHeight());
        assertEquals(960, data.getCanvasHeight());
        assertNull(data.getBackground());
        click(R.id.btn_layout_canvas_size_square);
        assertEquals(640, data.getCanvasHeight());
        // Each size change is one undo step; the second undo also brings back the background the
        // first change dropped.
        undo();
        assertEquals(960, data.getCanvasHeight());
        undo();
        assertEquals(640, canvas.getCanvasHeight());
        assertNotNull(data.getBackground());
    }

    // ---- canvas gestures ----

    @Test
    public void fingersSelectDragPinchAndTurnAPhoto() throws Exception {
        openNew(true);
        addPhotos(1);
        PhotoObject p = photos().get(0);
        float x = p.getX(), y = p.getY();
        tap(x, y);
        wait(600);
        assertTrue(p.isSelected());

        drag(x, y, 40, -30);
        assertEquals(x + 40, p.getX(), 0.5);
        assertEquals(y - 30, p.getY(), 0.5);

        x = p.getX();
        y = p.getY();
        float s = p.getScaleX();
        // Fingers 100 apart on a horizontal line spread to 200 apart, doubling the scale, then
        // turn to a vertical line of the same length, adding 90 degrees; the midpoint stays at (x,
        // y), so the photo does not move.
        touch(MotionEvent.ACTION_DOWN, x - 50, y);
        // Pointer index 1 is packed above the action bits, as MotionEvent expects for a second
        // finger.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
        touch(MotionEvent.ACTION_MOVE, x - 50, y, x + 50, y);
        touch(MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y);
        touch(MotionEvent.ACTION_MOVE, x, y - 100, x, y + 100);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 100, x, y + 100);
        touch(MotionEvent.ACTION_UP, x, y - 100);
        wait(600);
        assertEquals(2 * s, p.getScaleX(), 0.01);
        assertEquals(2 * s, p.getScaleY(), 0.01);
        assertEquals(90, p.getRotation(), 0.5);
        assertEquals(x, p.getX(), 0.5);
    }

    @Test
    public void cornerButtonsScaleFlipTurnAndDeleteAPhoto() throws Exception {
        openNew(true);
        addPhotos(1);
        PhotoObject p = photos().get(0);
        tap(p.getX(), p.getY());
        wait(600);

        float s = p.getScaleX();
        float[] b = corner(p, 1, 1);
        touch(MotionEvent.ACTION_DOWN, b[0], b[1]);
        // The finger moves out by half the center-to-corner vector, from distance d to 1.5d, which
        // is expected to scale the photo by 1.5.
        touch(MotionEvent.ACTION_MOVE, b[0] + (b[0] - p.getX()) / 2, b[1] + (b[1] - p.getY()) / 2);
        touch(MotionEvent.ACTION_UP, b[0] + (b[0] - p.getX()) / 2, b[1] + (b[1] - p.getY()) / 2);
        wait(600);
        assertEquals(1.5f * s, p.getScaleX(), 0.02);

        // Each corner is recomputed right before its press, so the delete button is found on the
        // photo after its 90 degree turn: top-right flips, bottom-left turns, top-left deletes.
        press(corner(p, 1, -1));
        assertTrue(p.isFlip());
        press(corner(p, -1, 1));
        assertEquals(90, p.getRotation(), 0.01);
        press(corner(p, -1, -1));
        assertTrue(photos().isEmpty());
        assertNull(data.findById(p.getId()));
    }

    @Test
    public void longPressRestacksAndDoubleTapSendsBehindTheOthers() throws Exception {
        openNew(true);
        addPhotos(2);
        List<CollageObject> objects = data.getObjects();
        CollageObject under = objects.get(0), over = objects.get(1);
        // Tapping an empty spot clears the selection, so the next touches act on whatever lies
        // under them.
        tap(10, 10); // nothing there: deselects
        wait(600);
        // Moves the top photo to (600, 620) so the under photo's area at (x, y) is clear of it.
        drag(over.getX(), over.getY(), 600 - over.getX(), 620 - over.getY());
        float x = under.getX() - 100, y = under.getY() - 70; // out of the corner buttons' reach
        assertFalse(over.contain(x, y));
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Holding 700 ms before lifting counts as a long press; the under photo then moves to
        // index 1, the end of the two-object list.
        wait(700);
        touch(MotionEvent.ACTION_UP, x, y);
        wait(1000);
        assertSame(under, data.getObjects().get(1));

        tap(x, y);
        // Two taps 100 ms apart in virtual time make a double tap, which puts the photo back at
        // index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(x, y);
        wait(600);
        assertSame(under, data.getObjects().get(0));
    }

    @Test
    public void doubleTapSwapsAFreePhotoIntoTheLayoutCellUnderIt() throws Exception {
        openNew(true);
        addPhotos(2);
        pickSlot(openLayoutSelector(), R.id.img_picker_item_2); // s2_1: one photo above the other
        click(R.id.layout_close);
        addPhotos(1);
        PhotoObject free = null;
        // Keeps the last photo that is not in a layout cell, the one just added.
        for (PhotoObject p : photos()) {
            free = p.isLayout() ? free : p;
        }
        tap(10, 10); // in the frame, outside every cell: deselects
        wait(600);
        // (300, 150) lies in the top cell of s2_1, which spans (0,0,640,320).
        drag(free.getX(), free.getY(), 300 - free.getX(), 150 - free.getY());
        PhotoObject cell = photos().get(0).containLayout(300, 150) ? photos().get(0) : photos().get(1);
        assertTrue(cell.isLayout() && cell.containLayout(300, 150));

        tap(300, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(300, 150);
        wait(1000);
        // The free photo takes the cell and its center x of 320, and the cell's old photo is freed
        // at (300, 150), where the free photo was dropped.
        assertTrue(free.isLayout() && free.containLayout(300, 150));
        assertEquals(320, free.getX(), 1);
        assertFalse(cell.isLayout());
        assertEquals(300, cell.getX(), 0.5);
        assertEquals(150, cell.getY(), 0.5);
    }

    // ---- template slots ----

    /** A built-in template collage, as the create screen opens it. */
    private void openTemplate(String name) throws Exception {
        // The template JSON is read from the app's assets and imported as a stored collage, which
        // opens with start_type 2.
        BrandAsset template = new BrandAssetDao().findByName("default", 6, name);
        String json = FileUtils.readAssetFile(template.getLocationPrefix() + template.buildPath("", "json"));
        openStored(new CollageStore().importTemplateJson(json), 2);
    }

    @Test
    public void tappingAPhotoStubReplacesItThroughTheTrimScreen() throws Exception {
        openTemplate("b005");
        PhotoStubObject stub = null;
        for (CollageObject o : data.getObjects()) {
            // Keeps the last stub in object order.
            stub = o instanceof PhotoStubObject ? (PhotoStubObject) o : stub;
        }
        tap(stub.getX(), stub.getY());
        wait(600);
        // Tapping a stub asks the picker for one photo with use_mode 2.
        assertEquals(2, pick(1, photo("slot.png")).getIntExtra("use_mode", 0));
        wait(600);
        Fragment trim = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
        assertTrue(trim instanceof CollageEditTrimFragment);
        click(R.id.btn_collage_edit_ok);
        wait(600);
        assertFalse(data.getObjects().contains(stub));
        PhotoObject photo = photos().get(0);
        assertEquals(stub.getX(), photo.getX(), 0.5);
        assertEquals(stub.getY(), photo.getY(), 0.5);
        // The replacing photo sits on the stub's center and is no wider than the stub, allowing
        // 0.5 for rounding.
        assertTrue(photo.getWidth() * photo.getScaleX() <= stub.getWidth() * stub.getScaleX() + 0.5);

        undo();
        // One undo removes the photo and restores the stub together.
        assertTrue(data.getObjects().contains(stub));
        assertTrue(photos().isEmpty());
    }

    @Test
    public void tappingAnEmptyTemplateSlotPutsThePickedPhotoIntoIt() throws Exception {
        // A collage saved with a first-generation template: the template image and empty slots.
        BrandAsset template = new BrandAssetDao().findByName("default", 6, "b001");
        CollageObjectManager stored = new CollageStore().createBrandCollage("default");
        // The stored row is rewritten as a template collage with three photo ids of 0, an empty
        // layout key, for which PhotoLayout.getLayoutRect gives null, and a 640 by 640 canvas.
        ContentValues values = new ContentValues();
        values.put("templateId", template.getId());
        values.put("photoIds", "0,0,0");
        values.put("layoutId", "");
        values.put("canvasWidth", 640);
        values.put("canvasHeight", 640);
        CollageDatabase.getInstance(ctx).getWritableDatabase().update("collage", values, "_id=?",
                new String[] {String.valueOf(stored.getCollageId())});
        openStored(stored.getCollageId(), 0);
        assertNotNull(data.getTemplate());

        // Slot 1 is the template's second layout; the center of its first clip rect is tapped.
        TemplateLayout.TemplatePhotoLayout slot = TemplateLayout.getTemplateLayout("b001").get(1);
        RectF r = slot.getClipRects().get(0);
        tap(r.centerX(), r.centerY());
        wait(600);
        pick(1, photo("slot.png"));
        wait(600);
        PhotoObject photo = data.getTemplate().getPhotoObjectByLayout(slot);
        assertNotNull(photo);
        assertTrue(photo.isTemplate());
        assertEquals(slot.getLayoutRect().centerX(), photo.getX(), 0.5);
        // Only the tapped slot is filled; slot 0 stays empty.
        assertNull(data.getTemplate().getPhotoObjectByLayout(TemplateLayout.getTemplateLayout("b001").get(0)));
    }

    // ---- undo ----

    @Test
    public void undoRevertsPutMoveFlipTurnAndDeleteOneAtATime() throws Exception {
        openNew(true);
        // With no history, undo changes nothing.
        undo(); // empty history: nothing happens
        assertEquals(0, data.getObjectCount());
        addPhotos(1);
        PhotoObject p = photos().get(0);
        float x = p.getX(), y = p.getY();
        tap(x, y);
        wait(600);
        drag(x, y, 50, 40);
        press(corner(p, 1, -1));
        press(corner(p, -1, 1));
        press(corner(p, -1, -1));
        assertTrue(photos().isEmpty());

        // Each undo reverts one action, newest first: delete, turn, flip, move, then the photo's
        // addition; the last undo on an empty history again changes nothing.
        undo();
        assertSame(p, photos().get(0));
        assertEquals(90, p.getRotation(), 0.01);
        undo();
        assertEquals(0, p.getRotation(), 0.01);
        assertTrue(p.isFlip());
        undo();
        assertFalse(p.isFlip());
        assertEquals(x + 50, p.getX(), 0.5);
        undo();
        assertEquals(x, p.getX(), 0.5);
        assertEquals(y, p.getY(), 0.5);
        undo();
        assertTrue(photos().isEmpty());
        undo();
        assertTrue(photos().isEmpty());
    }
}

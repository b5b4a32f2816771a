package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.fragment.CollageEditTrimFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.ConfirmDialogFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.PhotoMenuFragment;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.widget.CCCanvas;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/**
 * The photo menu's Edit (filters, frames) and Cut (trims) on a photo that the picker added to the
 * editor, driven through the real views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditJobsTest {

    private static final int SOURCE = 0xFF3080E0;

    private final PausedExecutorService background = new PausedExecutorService();
    private CollageEditActivity editor;
    private CCCanvas canvas;
    /** The canvas as drawn just before a photo menu action was chosen. */
    private Bitmap beforeEdit;

    @After
    public void restoreExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    /** Opens the editor with the intent the previous screen sends. */
    private void openEditor(Intent intent) {
        // CollageStore's folders are fixed when the class loads, so they outlive one test.
        for (File old : displayImages()) {
            old.delete();
        }
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The tap gate is static while each test's clock starts again: open it as a closed screen does.
        ClickGuard.release(null);
        intent.setClass(RuntimeEnvironment.getApplication(), CollageEditActivity.class);
        editor = Robolectric.buildActivity(CollageEditActivity.class, intent).setup().get();
        canvas = editor.findViewById(R.id.collage_canvas);
        idle();
    }

    /** A new square collage of the default brand, as the create screen opens it. */
    private void openNewCollage() {
        openEditor(new Intent().putExtra("frag", 1).putExtra("canvas_is_square", true)
                .putExtra("brand_id", new BrandDao().getBrandByKey("default").getId()));
    }

    /** Answers the photo picker that the editor started last with one blue photo. */
    private void pickPhoto(int pickMode, int useMode) throws Exception {
        File photo = new File(editor.getFilesDir(), "photo.png");
        Bitmap source = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        source.eraseColor(SOURCE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("pickmode", pickMode).putExtra("use_mode", useMode)
                .putExtra("picked_uris", new String[] {photo.getPath()}));
        idle();
    }

    private void addPhoto() throws Exception {
        openNewCollage();
        editor.findViewById(R.id.btn_collage_edit_footer_menu_add_photo_img).performClick();
        pickPhoto(2, 0);
    }

    /** Runs background tasks and the main thread, animations included, until both are done. */
    private void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A tap at a point of the collage, in its 640-wide units. */
    private void tapCanvas(float x, float y) {
        float vx = x * canvas.getCanvasScale();
        float vy = (y + canvas.getCanvasOffsetY()) * canvas.getCanvasScale();
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, vx, vy, 0));
        idle();
    }

    /** Draws a one-finger outline on the trim view, through points in its 640-wide units. */
    private void drawOutline(View trimView, float... xy) {
        float scale = trimView.getWidth() / 640f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            trimView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, xy[i] * scale, (xy[i + 1] + 160) * scale, 0));
        }
        trimView.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private Fragment overlay() {
        return editor.getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
    }

    /** Opens the menu of the editor's photo and presses one of its buttons. */
    private Fragment photoMenu(int button) {
        // The editor puts an added photo at a random place, so the taps go to its middle. The
        // first tap selects the photo, a tap on the selected photo opens its menu.
        PhotoObject photo = ((CollageObjectManager) ReflectionHelpers.getField(editor, "collageData")).getPhotos().get(0);
        tapCanvas(photo.getX(), photo.getY());
        if (!(overlay() instanceof PhotoMenuFragment)) {
            tapCanvas(photo.getX(), photo.getY());
        }
        beforeEdit = draw(canvas);
        overlay().getView().findViewById(button).performClick();
        idle();
        return overlay();
    }

    private void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /** Swipes the picker pager to a page and returns the view of the page whose argument matches. */
    private static View page(Fragment host, int index, String key, long value) {
        ((ViewPager) host.getView().findViewById(R.id.view_pager)).setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : host.getChildFragmentManager().getFragments()) {
            if (page != null && page.isResumed() && (key.equals("ids")
                    ? page.getArguments().getLongArray(key)[0] : page.getArguments().getInt(key)) == value) {
                return page.getView();
            }
        }
        throw new AssertionError("no page " + index);
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The one photo image the editor has saved (display_<id>.png). */
    private static File[] displayImages() {
        File[] saved = new File(CollageStore.TMP_DIR).listFiles((dir, name) -> name.startsWith("display_"));
        return saved != null ? saved : new File[0];
    }

    private static Bitmap savedPhoto() throws Exception {
        File[] saved = displayImages();
        assertEquals(1, saved.length);
        try (FileInputStream in = new FileInputStream(saved[0])) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static int middle(Bitmap photo) {
        return photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
    }

    @Test
    public void editPreviewsAFilterAndAFrameAndOkSavesThemOnThePhoto() throws Exception {
        addPhoto();
        Fragment edit = photoMenu(R.id.btn_collage_edit_photo_menu_photo_edit);
        View preview = edit.getView().findViewById(R.id.photo_edit_view);
        Bitmap shown = draw(preview);
        // Filters five to a page: the second page starts at Romance (6), its third is Mono.
        page(edit, 1, "ids", 5).findViewById(R.id.img_filter_item_3).performClick();
        idle();
        assertFalse(shown.sameAs(draw(preview)));
        shown = draw(preview);
        click(edit, R.id.tab_right_back);
        // Frames four to a page after "no frame": the first brand frame.
        page(edit, 0, "ids", -1).findViewById(R.id.img_frame_item_2).performClick();
        idle();
        assertFalse(shown.sameAs(draw(preview)));

        click(edit, R.id.btn_collage_edit_ok);
        assertNull(overlay());
        Bitmap photo = savedPhoto();
        assertNotEquals(SOURCE, middle(photo));
        assertNotEquals(middle(photo), photo.getPixel(1, photo.getHeight() / 2));
        assertFalse(beforeEdit.sameAs(draw(canvas)));
    }

    @Test
    public void editLeftByBackLeavesThePhotoAsItWas() throws Exception {
        addPhoto();
        Fragment edit = photoMenu(R.id.btn_collage_edit_photo_menu_photo_edit);
        page(edit, 0, "ids", 0).findViewById(R.id.img_filter_item_2).performClick();
        editor.onBackPressed();
        idle();
        assertNull(overlay());
        assertTrue(beforeEdit.sameAs(draw(canvas)));
    }

    @Test
    public void cutByFreehandOutlineTrimsThePhotoAsOneUndoStep() throws Exception {
        addPhoto();
        Fragment cut = photoMenu(R.id.btn_collage_edit_photo_menu_photo_cut);
        View trimView = cut.getView().findViewById(R.id.photo_trim_view);
        View clear = cut.getView().findViewById(R.id.btn_clear_path);
        assertEquals(View.VISIBLE, clear.getVisibility());
        Bitmap empty = draw(trimView);
        drawOutline(trimView, 100, 60, 250, 60, 250, 200);
        assertFalse(empty.sameAs(draw(trimView)));
        clear.performClick();
        idle();
        assertTrue(empty.sameAs(draw(trimView)));
        drawOutline(trimView, 320, 100, 540, 400, 100, 400);

        click(cut, R.id.btn_collage_edit_ok);
        assertNull(overlay());
        Bitmap photo = savedPhoto();
        assertEquals(0, photo.getPixel(2, 2) >>> 24);
        assertEquals(SOURCE, middle(photo));
        assertFalse(beforeEdit.sameAs(draw(canvas)));
        editor.findViewById(R.id.btn_undo).performClick();
        idle();
        assertTrue(beforeEdit.sameAs(draw(canvas)));
    }

    @Test
    public void cutByTheLastPresetMaskAndBackToNone() throws Exception {
        addPhoto();
        Fragment cut = photoMenu(R.id.btn_collage_edit_photo_menu_photo_cut);
        View trimView = cut.getView().findViewById(R.id.photo_trim_view);
        Bitmap shown = draw(trimView);
        // Thumbs four to a page: none, freehand, then trim_thumb_list from its second entry.
        int presets = editor.getResources().getStringArray(R.array.trim_thumb_list).length - 1;
        int last = 1 + presets;
        page(cut, last / 4, "start_position", last / 4 * 4).findViewWithTag(last).performClick();
        idle();
        assertFalse(shown.sameAs(draw(trimView)));
        assertEquals(View.GONE, cut.getView().findViewById(R.id.btn_clear_path).getVisibility());
        click(cut, R.id.btn_collage_edit_ok);
        Bitmap photo = savedPhoto();
        assertEquals(0, photo.getPixel(2, 2) >>> 24);
        assertEquals(SOURCE, middle(photo));

        cut = photoMenu(R.id.btn_collage_edit_photo_menu_photo_cut);
        View lastPage = page(cut, last / 4, "start_position", last / 4 * 4);
        int[] checks = {R.id.check_trim_item_1, R.id.check_trim_item_2, R.id.check_trim_item_3, R.id.check_trim_item_4};
        assertEquals(View.VISIBLE, lastPage.findViewById(checks[last % 4]).getVisibility());
        page(cut, 0, "start_position", 0).findViewById(R.id.img_trim_item_1).performClick();
        idle();
        click(cut, R.id.btn_collage_edit_ok);
        assertEquals(SOURCE, savedPhoto().getPixel(2, 2));
    }

    @Test
    public void framesOnATrimmedPhotoAskToDropTheTrim() throws Exception {
        addPhoto();
        Fragment cut = photoMenu(R.id.btn_collage_edit_photo_menu_photo_cut);
        page(cut, 0, "start_position", 0).findViewWithTag(2).performClick();
        idle();
        click(cut, R.id.btn_collage_edit_ok);
        assertEquals(0, savedPhoto().getPixel(2, 2) >>> 24);

        Fragment edit = photoMenu(R.id.btn_collage_edit_photo_menu_photo_edit);
        click(edit, R.id.tab_right_back);
        DialogFragment ask = (DialogFragment) edit.getChildFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG);
        assertEquals(View.GONE, edit.getView().findViewById(R.id.tab_right_forward).getVisibility());
        ask.getDialog().findViewById(R.id.btn_dialog_positive).performClick();
        idle();
        assertEquals(View.VISIBLE, edit.getView().findViewById(R.id.tab_right_forward).getVisibility());
        click(edit, R.id.btn_collage_edit_ok);
        assertEquals(SOURCE, savedPhoto().getPixel(2, 2));
    }

    @Test
    public void aPhotoForATemplateStubIsCutByTheTemplateMask() throws Exception {
        String json = FileUtils.readAssetFile("builtin_brands/default/templateV2/b001.json");
        openEditor(new Intent().putExtra("frag", 2).putExtra("start_type", 2)
                .putExtra("collage_id", new CollageStore().importTemplateJson(json)));
        // The first stub is centred at (85, 150) of the template's 320-wide square.
        tapCanvas(170, 300);
        pickPhoto(1, 2);
        Fragment cut = overlay();
        assertTrue(cut instanceof CollageEditTrimFragment);
        assertEquals(View.GONE, cut.getView().findViewById(R.id.btn_clear_path).getVisibility());
        assertEquals(View.VISIBLE, page(cut, 0, "start_position", 0).findViewById(R.id.check_trim_item_2).getVisibility());

        click(cut, R.id.btn_collage_edit_ok);
        assertNull(overlay());
        // The stub is 140 x 200: the mask keeps the middle and drops the sides of the square photo.
        Bitmap photo = savedPhoto();
        assertEquals(0, photo.getPixel(2, photo.getHeight() / 2) >>> 24);
        assertEquals(SOURCE, photo.getPixel(photo.getWidth() / 2, 2));
    }
}

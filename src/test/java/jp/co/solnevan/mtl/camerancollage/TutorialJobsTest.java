/*
 * Checks each tutorial overlay on the create-collage screen, the photo picker and the collage
 * editor. A tutorial fragment appears in R.id.fragment_tutorial when its screen or tool is first
 * reached, its next and close buttons step through it and remove it, and reaching the same place
 * again shows nothing. setUp sets all ten TutorialManager flags to not shown and clears the click
 * guard, so each test starts as a first launch. tutorial and tap both idle the main looper for a
 * second first, so slide-ins and delayed showings have run before a fragment is read or a button
 * is clicked.
 */
package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.CCCanvas;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/** Each tutorial shows on its screen's first opening, its buttons work, and it never shows again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialJobsTest {

    /**
     * Id of the built-in "default" brand, looked up again for each test.
     */
    private long brandId;

    @Before
    public void setUp() {
        // TutorialManager keeps its flags in statics too, which outlive one test's fresh settings.
        TutorialManager.setCreateCollageShown(false);
        TutorialManager.setMenuPhotoShown(false);
        TutorialManager.setGalleryShown(false);
        TutorialManager.setMenuButtonShown(false);
        TutorialManager.setMenuLabelShown(false);
        TutorialManager.setMenuLayoutShown(false);
        TutorialManager.setEditMenuShown(false);
        TutorialManager.setEditFilterShown(false);
        TutorialManager.setEditTrimShown(false);
        TutorialManager.setTapGestureShown(false);
        // The click gate's last tap time is static too, while each test's clock starts over.
        ClickGuard.release(null);
        brandId = new BrandDao().getBrandByKey("default").getId();
    }

    private static View tutorial(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_tutorial);
        // Returns null when the container holds no fragment, which is how the tests check that a
        // tutorial has closed.
        return f == null ? null : f.getView();
    }

    /** Clicks a shown button (a next button is shown only on its own step) once the click guard has let the previous tap pass. */
    private static void tap(View root, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // isShown needs the view and all its ancestors visible, so a button on a step not yet
        // reached fails here instead of being clicked silently.
        assertTrue(root.findViewById(id).isShown());
        assertTrue(root.findViewById(id).performClick());
    }

    private CreateCollageActivity openCreateCollage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateCollageActivity.class);
        // This screen reads the brand under "extra_brand_id", not the "brand_id" key the editor
        // uses.
        intent.putExtra("extra_brand_id", brandId);
        return Robolectric.buildActivity(CreateCollageActivity.class, intent).setup().get();
    }

    @Test
    public void createCollageTutorialWalksToATemplateOnceOnly() {
        CreateCollageActivity screen = openCreateCollage();
        View t = tutorial(screen);
        assertNotNull(t);
        tap(t, R.id.tutorial_create_collage_p1_next_button);
        tap(t, R.id.tutorial_create_collage_p2_next_button);
        // The built-in brand's first template is square, so its square slot is the one shown.
        tap(t, R.id.tutorial_template_p3_a_left_square);

        assertNull(tutorial(screen));
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(CollageEditActivity.class.getName(), editor.getComponent().getClassName());
        // Choosing the template slot starts the editor with start_type 2.
        assertEquals(2, editor.getIntExtra("start_type", 0));

        // A second opening finds the flag set and shows no tutorial.
        assertNull(tutorial(openCreateCollage()));
    }

    private PhotoPickerActivity openPicker() {
        // As the editor's "add photo" sends it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class);
        intent.putExtra("pickmode", 2);
        return Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
    }

    @Test
    public void photoPickerTutorialsShowOnceEachAndClose() {
        PhotoPickerActivity picker = openPicker();
        View t = tutorial(picker);
        assertNotNull(t);
        tap(t, R.id.tutorial_menu_photo_next_button);
        picker.onBackPressed();
        // While the tutorial is up, back is consumed and the picker stays open.
        assertFalse(picker.isFinishing());
        tap(t, R.id.tutorial_menu_photo_close_button);
        assertNull(tutorial(picker));

        // The gallery row opens the photo grid, and the gallery tutorial follows its slide-in.
        ListView sources = (ListView) picker.findViewById(R.id.listview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Row 0 of the source list is the gallery.
        sources.performItemClick(null, 0, 0);
        t = tutorial(picker);
        assertNotNull(t);
        assertEquals(View.VISIBLE, t.findViewById(R.id.tutorial_workspace_cameraroll_main02_02).getVisibility());
        tap(t, R.id.tutorial_gallery_close_button);
        assertNull(tutorial(picker));

        // A second picker shows neither the menu tutorial nor, after the gallery row, the gallery
        // one.
        picker = openPicker();
        assertNull(tutorial(picker));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ListView) picker.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        assertNull(tutorial(picker));
    }

    private CollageEditActivity openNewCollage() {
        // As the create-collage screen sends it for a square free layout.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageEditActivity.class);
        intent.putExtra("frag", 1);
        intent.putExtra("brand_id", brandId);
        intent.putExtra("canvas_is_square", true);
        return Robolectric.buildActivity(CollageEditActivity.class, intent).setup().get();
    }

    @Test
    public void editorMenuTextAndLayoutTutorialsShowOnceAndClose() {
        CollageEditActivity editor = openNewCollage();
        View t = tutorial(editor);
        assertNotNull(t);
        editor.onBackPressed();
        // Back is consumed here too while the tutorial is up.
        assertFalse(editor.isFinishing());
        // The tutorial's button stands over the menu button and opens the menu.
        tap(t, R.id.btn_collage_edit_menu_state);
        assertNull(tutorial(editor));
        tap(editor.getWindow().getDecorView(), R.id.btn_collage_edit_footer_menu_add_text_img);
        t = tutorial(editor);
        assertNotNull(t);
        tap(t, R.id.tutorial_menu_label_close_button);
        assertNull(tutorial(editor));
        // Closing the text tutorial leaves the text dialog that the button opened still showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A second editor skips the menu tutorial but still shows the layout tutorial the first
        // time layout is opened.
        editor = openNewCollage();
        assertNull(tutorial(editor));
        View root = editor.getWindow().getDecorView();
        tap(root, R.id.btn_collage_edit_footer_menu);
        tap(root, R.id.btn_collage_edit_footer_menu_layout_img);
        t = tutorial(editor);
        assertNotNull(t);
        tap(t, R.id.tutorial_menu_layout_close_button);
        assertNull(tutorial(editor));
    }

    /** A finger tap on the canvas at an object's centre, in screen pixels. */
    private static void tapObject(CCCanvas canvas, CollageObject object) {
        // Object coordinates are in canvas units: x is scaled, and y is shifted by the canvas
        // offset before scaling; e.g. x 100, y 50, offset 10, scale 2 gives (200, 120).
        float x = object.getX() * canvas.getCanvasScale();
        float y = (object.getY() + canvas.getCanvasOffsetY()) * canvas.getCanvasScale();
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up land on the same point 50 ms apart, so the canvas sees a tap, not a drag.
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void editorPhotoToolTutorialsShowOnceAndClose() throws Exception {
        // With the menu-button tutorial marked shown, the editor opens without it and the footer
        // menu can be reached.
        TutorialManager.setMenuButtonShown(true);
        CollageEditActivity editor = openNewCollage();
        View root = editor.getWindow().getDecorView();
        tap(root, R.id.btn_collage_edit_footer_menu);
        tap(root, R.id.btn_collage_edit_footer_menu_add_photo_img);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        File photo = new File(editor.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picked = new Intent().putExtra("picked_uris", new String[]{photo.getAbsolutePath()}).putExtra("pickmode", 2);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, picked);
        // The editor's private collageData field is read by reflection.
        CollageObjectManager collage = ReflectionHelpers.getField(editor, "collageData");
        PhotoObject added = null;
        // The photo is added by background work the looper does not drive, so this polls up to 50
        // times, sleeping 50 ms and idling 100 ms each round; the last PhotoObject in the list is
        // kept, and it stays null if none arrives.
        for (int wait = 0; wait < 50 && added == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Object object : collage.getObjects()) {
                added = object instanceof PhotoObject ? (PhotoObject) object : added;
            }
        }
        CCCanvas canvas = (CCCanvas) editor.findViewById(R.id.collage_canvas);
        tapObject(canvas, added);
        // The first tap selects the photo and the second opens its menu, where the edit-menu
        // tutorial appears.
        tapObject(canvas, added);
        View t = tutorial(editor);
        assertNotNull(t);
        tap(t, R.id.tutorial_edit_menu_close_button);
        assertNull(tutorial(editor));

        tap(root, R.id.btn_collage_edit_photo_menu_photo_edit);
        t = tutorial(editor);
        assertNotNull(t);
        tap(t, R.id.tutorial_edit_filter_close_button);
        assertNull(tutorial(editor));
        // Back leaves the filter screen, and the one-second idle lets the editor return.
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The photo stays selected after editing, so one tap reopens its menu.
        tapObject(canvas, added);
        assertNull(tutorial(editor));
        tap(root, R.id.btn_collage_edit_photo_menu_photo_cut);
        t = tutorial(editor);
        assertNotNull(t);
        tap(t, R.id.tutorial_edit_trim_close_button);
        assertNull(tutorial(editor));
        editor.onBackPressed();

        // A stamp beside the photo makes two objects: the tap gesture tutorial follows.
        tap(root, R.id.btn_collage_edit_footer_menu);
        // Adding a stamp beside the photo gives the canvas its second object.
        tap(root, R.id.btn_collage_edit_footer_menu_add_stamp_img);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GridView stamps = findGrid(root);
        // Picks the first stamp, passing position 0 and that item's id.
        stamps.performItemClick(null, 0, stamps.getItemIdAtPosition(0));
        t = tutorial(editor);
        assertNotNull(t);
        tap(t, R.id.tutorial_tapgesture_next_button);
        tap(t, R.id.tutorial_tapgesture_close_button);
        assertNull(tutorial(editor));
    }

    private static GridView findGrid(View view) {
        // Searches depth first and returns the first visible GridView; hidden groups are still
        // walked, but grids inside them fail isShown, and null comes back when none is visible.
        if (view instanceof GridView && view.isShown()) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }
}

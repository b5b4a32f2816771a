/*
 * Drives the collage editor through its footer menu the way a user does, using taps, dialogs,
 * pager swipes and canvas touches. After each action it checks the objects in the editor's collage
 * manager, the pixels the canvas draws, and how far each undo steps back. Each test starts from a
 * fresh editor built in openEditor. Private fields of the editor and its fragments are read by
 * reflection. Every tap and page change is followed by a run of the main looper, so posted work
 * finishes before the next step. Photo and background picks also wait until the editor's load
 * counter reaches zero.
 */
package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.co.solnevan.mtl.camerancollage.collage.BgObject;
import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.StampObject;
import jp.co.solnevan.mtl.camerancollage.collage.TextColor;
import jp.co.solnevan.mtl.camerancollage.fragment.TextEditFragment;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.CCCanvas;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/** Text labels, stamps and backgrounds, each added from the editor's footer menu on a new square collage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorDecorationJobsTest {
    /**
     * The editor under test, rebuilt before every test from the same intent.
     */
    private CollageEditActivity editor;

    /**
     * The database is closed before its singleton field is cleared, so the close reaches the
     * instance the previous test used; the fields are cleared before onCreate runs again so that
     * the application builds new ones.
     */
    @Before
    public void openEditor() throws Exception {
        // Robolectric keeps static singletons from test to test while the app's files and
        // preferences start empty: drop them and start the application again, as a new process.
        CollageDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        set(AppSettings.class, "instance", null);
        set(CollageDatabase.class, "instance", null);
        RuntimeEnvironment.getApplication().onCreate();
        // Opens the app-wide tap gate, which a previous test may have left shut.
        ClickGuard.release(null);
        // Tutorials already seen, so the text dialog opens with its editor.
        TutorialManager.setMenuButtonShown(true);
        TutorialManager.setMenuLabelShown(true);
        // As CreateCollageActivity starts it for the square canvas of the default brand.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageEditActivity.class);
        intent.putExtra("frag", 1);
        intent.putExtra("brand_id", new BrandDao().getBrandByKey("default").getId());
        intent.putExtra("canvas_is_square", true);
        // setup() takes the activity through create, start and resume to a visible, laid-out
        // state; the idle after it runs whatever start-up posted.
        editor = Robolectric.buildActivity(CollageEditActivity.class, intent).setup().get();
        idle();
    }

    /**
     * Closes the database this test opened, so the next test's reset starts from a closed
     * connection.
     */
    @After
    public void closeDatabase() {
        CollageDatabase.getInstance(editor).close();
    }

    @Test
    public void textLabelTakesTextDateFontColourAndLabelEachUndoable() throws Exception {
        // Opening the text item both adds a label to the collage and shows the text dialog; the
        // label is read from the fragment's private textObject field so that the test can follow
        // it.
        TextEditFragment edit = (TextEditFragment) openFromMenu(R.id.btn_collage_edit_footer_menu_add_text_img);
        LabelTextObject label = (LabelTextObject) get(edit, "textObject");
        assertTrue(collage().getObjects().contains(label));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) dialog.findViewById(R.id.editText_text);
        input.setText("Hi ");
        // The caret at 3 sits after "Hi ", so the picked date is inserted there, giving "Hi
        // 2024/01/05".
        input.setSelection(3);
        tap(dialog.findViewById(R.id.imageButton_text_align_right));
        tap(dialog.findViewById(R.id.imageButton_text_date));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so year 2024, month 0, day 5 is 5 January, written in
        // year/month/day order in the label.
        date.updateDate(2024, 0, 5);
        tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Hi 2024/01/05", label.getText());
        // 2 is the alignment value that the right-align button leaves on the label.
        assertEquals(2, label.getAlign());

        View panel = edit.getView();
        // The second entry of the font list gives the label a font id above zero; a new label's
        // font id is 0, as the undo check at the end shows.
        tap(((ViewGroup) panel.findViewById(R.id.fontlist)).getChildAt(1));
        assertTrue(label.getFontId() > 0);
        assertNotNull(label.getTypeface());

        // The colour tab's second page holds the colours past the first 32.
        tap(panel.findViewById(R.id.tab_center_back));
        // The search starts from the centre tab's content, so it finds that tab's colour pager.
        ViewPager pager = (ViewPager) panel.findViewById(R.id.fragment_tab_content_center).findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        idle();
        // With page 1 current, the pager's second child is taken as that page; position 5 on it is
        // colour 32 + 5 = 37 of the full list.
        GridView page2 = (GridView) pager.getChildAt(1).findViewById(R.id.gridview);
        page2.performItemClick(page2.getChildAt(5), 5, 5);
        idle();
        // The expected colour is read from the same list the grid shows, so the check holds
        // whatever colours the list contains.
        int colour = TextColor.getColorList(editor)[37];
        assertEquals(37, label.getTextColorId());
        assertEquals(colour, label.getTextColor());

        tap(panel.findViewById(R.id.tab_right_back));
        tap(panel.findViewById(R.id.fragment_tab_content_right).findViewById(R.id.img_label_item_2));
        assertTrue(label.getLabelId() > 0);
        assertNotNull(label.getLabelBitmap());
        // The drawn canvas must contain at least one pixel of exactly the chosen colour.
        assertTrue(canvasPixels().contains(colour));

        // Undos come back newest first: the label image (id back to -1), then the colour (id 0),
        // then the font (id 0), and finally the label's addition.
        tap(editor.findViewById(R.id.btn_undo));
        assertEquals(-1L, label.getLabelId());
        tap(editor.findViewById(R.id.btn_undo));
        assertEquals(0, label.getTextColorId());
        tap(editor.findViewById(R.id.btn_undo));
        assertEquals(0, label.getFontId());
        tap(editor.findViewById(R.id.btn_undo));
        assertFalse(collage().getObjects().contains(label));
    }

    @Test
    public void stampFromTheStandardTabGoesOnTheCanvasAndTheTabKeepsItsPage() throws Exception {
        View selector = openFromMenu(R.id.btn_collage_edit_footer_menu_add_stamp_img).getView();
        RecyclerView tabs = (RecyclerView) selector.findViewById(R.id.tab);
        TextView title = (TextView) selector.findViewById(R.id.stamp_label);
        ViewPager pager = (ViewPager) selector.findViewById(R.id.view_pager);
        // The selector opens on the default brand's tab, titled with that brand's name.
        assertEquals(new BrandDao().getBrandByKey("default").getName(), title.getText().toString());
        // The second tab holds the standard stamp set.
        tap(tabs.getChildAt(1));
        assertEquals(editor.getString(R.string.standard), title.getText().toString());
        // An animated scroll, as a swipe makes; the idle lets it settle so that currentPage finds
        // the page.
        pager.setCurrentItem(1, true);
        idle();

        GridView stamps = (GridView) currentPage(pager).findViewById(R.id.gridview);
        // The adapter's id for position 2 is passed as the click id, as a real grid click passes
        // it, and the new stamp must record that id.
        long stampId = stamps.getAdapter().getItemId(2);
        stamps.performItemClick(stamps.getChildAt(2), 2, stampId);
        idle();
        StampObject stamp = (StampObject) collage().getSelectedObject();
        assertEquals(stampId, stamp.getStampId());
        // Using the stamp writes timestamp 1 into its asset row, read back from storage.
        assertEquals(1, new BrandAssetDao().findById(stampId).getTimestamp());

        // After closing and reopening, the selector must show the standard tab on page 1 again,
        // not the brand tab it first opened on.
        tap(selector.findViewById(R.id.stamp_close));
        selector = openFromMenu(R.id.btn_collage_edit_footer_menu_add_stamp_img).getView();
        assertEquals(editor.getString(R.string.standard), ((TextView) selector.findViewById(R.id.stamp_label)).getText().toString());
        assertEquals(1, ((ViewPager) selector.findViewById(R.id.view_pager)).getCurrentItem());

        tap(editor.findViewById(R.id.btn_undo));
        assertFalse(collage().getObjects().contains(stamp));
    }

    @Test
    public void backgroundFromBrandNoneAndGalleryEachUndoable() throws Exception {
        View selector = openFromMenu(R.id.btn_collage_edit_footer_menu_add_bg_img).getView();
        ViewPager pager = (ViewPager) selector.findViewById(R.id.view_pager);
        assertEquals(new BrandDao().getBrandByKey("default").getName(), ((TextView) selector.findViewById(R.id.bg_label)).getText().toString());
        // A new collage has no background.
        assertNull(collage().getBackground());
        // On the brand tab, picker item 2 sets the brand's background and item 1 clears it.
        tap(currentPage(pager).findViewById(R.id.img_picker_item_2));
        BgObject brandBg = collage().getBackground();
        assertEquals("default", new BrandAssetDao().findById(brandBg.getBgId()).getKeyStr());
        tap(currentPage(pager).findViewById(R.id.img_picker_item_1));
        assertNull(collage().getBackground());
        // Undoing the clear brings back the brand background with the same id.
        tap(editor.findViewById(R.id.btn_undo));
        assertEquals(brandBg.getBgId(), collage().getBackground().getBgId());

        // The first tab starts the photo picker for a result instead of showing a page; the result
        // is then delivered by hand, with the extras the picker sends.
        tap(((RecyclerView) selector.findViewById(R.id.tab)).getChildAt(0));
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("pickmode", 0));
        assertEquals(1, picker.getIntExtra("use_mode", 0));
        // A single-colour PNG makes the picked background easy to find among the canvas pixels.
        Intent picked = new Intent().putExtra("picked_uris", new String[] {photoFile("bg.png", 0xFF2060C0)})
                .putExtra("pickmode", 1).putExtra("use_mode", 1);
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, picked);
        // The picked file loads asynchronously, so the test waits on the load counter before it
        // reads the background.
        awaitLoads();
        assertEquals(BgObject.BG_ID_GALLERY, collage().getBackground().getBgId());
        assertTrue(canvasPixels().contains(0xFF2060C0));
        // Two undos step back from the gallery background to the brand one and then to none; the
        // clear undone earlier is no longer in the chain.
        tap(editor.findViewById(R.id.btn_undo));
        assertEquals(brandBg.getBgId(), collage().getBackground().getBgId());
        tap(editor.findViewById(R.id.btn_undo));
        assertNull(collage().getBackground());
    }

    @Test
    public void photoMenuPutsThePhotoIntoTheBackground() throws Exception {
        tap(editor.findViewById(R.id.btn_collage_edit_footer_menu));
        tap(editor.findViewById(R.id.btn_collage_edit_footer_menu_add_photo_img));
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Pick mode 2 brings the file in as a photo object rather than a background.
        Intent picked = new Intent().putExtra("picked_uris", new String[] {photoFile("photo.png", 0xFF20A040)}).putExtra("pickmode", 2);
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, picked);
        awaitLoads();
        PhotoObject photo = collage().getPhotos().get(0);
        // The first touch selects the photo, the second opens its menu.
        touch(photo.getX(), photo.getY());
        touch(photo.getX(), photo.getY());
        // The photo's menu shows in the overlay container; its to-background item makes a
        // photo-type background with the photo's source path.
        tap(overlay().getView().findViewById(R.id.btn_collage_edit_photo_menu_photo_to_bg));
        BgObject bg = collage().getBackground();
        assertEquals(BgObject.BG_ID_PHOTO, bg.getBgId());
        assertEquals(photo.getSrcPath(), bg.getSrcPath());
        // A single undo removes that background.
        tap(editor.findViewById(R.id.btn_undo));
        assertNull(collage().getBackground());
    }

    @Test
    public void untouchedEmptyLabelGoesAwayWithItsEditor() throws Exception {
        TextEditFragment edit = (TextEditFragment) openFromMenu(R.id.btn_collage_edit_footer_menu_add_text_img);
        LabelTextObject label = (LabelTextObject) get(edit, "textObject");
        // The dialog is cancelled with the label still empty; the footer menu tap that follows
        // closes the editor, which must remove the label and leave the overlay empty.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        tap(editor.findViewById(R.id.btn_collage_edit_footer_menu));
        assertFalse(collage().getObjects().contains(label));
        assertNull(overlay());
    }

    /**
     * Opens the footer menu, taps one of its items, and returns the fragment then in the overlay
     * container, or null if there is none.
     */
    private Fragment openFromMenu(int item) {
        tap(editor.findViewById(R.id.btn_collage_edit_footer_menu));
        tap(editor.findViewById(item));
        return overlay();
    }

    /** A finger down and up on the canvas at a point in collage coordinates. */
    private void touch(float x, float y) {
        CCCanvas canvas = (CCCanvas) editor.findViewById(R.id.collage_canvas);
        // Collage points are scaled to view pixels, with the vertical offset added before scaling;
        // with scale 2 and offset 10, the point (100, 50) lands at (200, 120).
        float vx = x * canvas.getCanvasScale();
        float vy = (y + canvas.getCanvasOffsetY()) * canvas.getCanvasScale();
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        // Down and up come at the same point 50 ms apart, with no move between them.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, vx, vy, 0));
        idle();
    }

    /**
     * Writes a 400 by 300 bitmap of one colour as a lossless PNG in the app's files folder, and
     * returns its absolute path, the form the picker result carries under "picked_uris".
     */
    private String photoFile(String name, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(editor.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Runs the main looper until the editor's photo and background loads have come back. */
    private void awaitLoads() throws Exception {
        // The counter comes from the editor's private loadCounter field; its pending count drops
        // as the loads finish.
        CollageEditActivity.LoadCounter loads = (CollageEditActivity.LoadCounter) get(editor, "loadCounter");
        // At most 500 rounds of a 10 ms sleep plus a looper run, about five seconds: the sleep
        // gives background work time, and the looper run delivers what it posted back. If loads
        // are still pending after that, the assertion fails instead of hanging.
        for (int i = 0; i < 500 && loads.pending > 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, loads.pending);
        idle();
    }

    /**
     * Returns the child whose left edge equals the pager's scroll offset, which is the page fully
     * in view; returns null while no page is aligned, such as mid-scroll.
     */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private Fragment overlay() {
        return editor.getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
    }

    private CollageObjectManager collage() throws Exception {
        // Read by reflection from the editor's collageData field.
        return (CollageObjectManager) get(editor, "collageData");
    }

    /**
     * Draws the canvas view into a bitmap of its own size and returns the set of distinct ARGB
     * values, so a test can ask whether a colour appears anywhere; a view with zero width or
     * height would make createBitmap throw.
     */
    private java.util.Set<Integer> canvasPixels() {
        View canvas = editor.findViewById(R.id.collage_canvas);
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        java.util.Set<Integer> set = new java.util.HashSet<Integer>();
        for (int p : pixels) {
            set.add(p);
        }
        return set;
    }

    /** A tap, then the main looper run past ClickGuard's interval. */
    private static void tap(View v) {
        assertTrue(v.performClick());
        idle();
    }

    /**
     * Advances the main looper's clock by 600 ms and runs everything due by then, including
     * delayed posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Sets a field by name, even a private one; the null target works only for static fields.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Reads a field declared on the object's own runtime class; a field declared only in a
     * superclass is not found, and the lookup throws.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}

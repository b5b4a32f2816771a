/*
 * Robolectric tests that open the collage editor, press its add-photo button, drive
 * PhotoPickerActivity through its source list, photo grid, system-picker and camera paths, and
 * hand the picker's result back to the editor. The nested Media provider is registered under the
 * MediaStore authority and serves the image rows and files that setUp writes: one photo in "party"
 * and ten in "Trip", each with its own colour and a later date taken. The paths and colors lists
 * keep those photos by insertion index, so a grid cell or picked path can be matched to its
 * expected colour. openPickerFromEditor sets the editor and pick fields that returnToEditor later
 * reads, so it must run first in each round trip, and tearDown clears the static singletons so the
 * next test starts from nothing.
 */
package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.history.CollageActionHistory;
import jp.co.solnevan.mtl.camerancollage.photos.PhotoSourceLoader;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/** Picking photos from the editor's add-photo button, through PhotoPickerActivity and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickJobsTest {

    /** The device's image table: the columns the app reads, with the image files behind them. */
    public static class Media extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database, so each test's provider starts with an empty table; it holds
            // only the columns the app reads.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, orientation INTEGER, datetaken INTEGER)");
            return true;
        }

        /**
         * A URI with more than three path segments is taken to name one row. For example,
         * .../external/images/media/3 has four segments and yields "_id=3", or "_id=3 AND (sel)"
         * when a selection is also given. The bare EXTERNAL_CONTENT_URI has three segments and
         * passes the selection through unchanged.
         */
        private String where(Uri uri, String selection) {
            String id = uri.getPathSegments().size() > 3 ? "_id=" + Long.parseLong(uri.getLastPathSegment()) : null;
            return id == null ? selection : selection == null ? id : id + " AND (" + selection + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("images", projection, where(uri, selection), args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the table URI, which gives the single-row form that
            // where() parses.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same type, whatever row it names.
            return "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Finds the _data path of the row the URI names, then opens that file read-only; an
            // unknown id throws FileNotFoundException.
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!c.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Neither delete nor update changes anything; both report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Media media;
    /**
     * Index 0 is party/cake.jpg and indexes 1 to 10 are Trip/p1 to p10; colors holds the same
     * indexes.
     */
    private final List<String> paths = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private File trip;
    private File party;

    private static void writeJpeg(File file, int w, int h, int color) throws Exception {
        // Folders under the picture root may not exist yet.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The colours are solid, but JPEG can still shift them slightly, which is why tests
            // compare colours with near().
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** Writes a photo and lists it in MediaStore, each one taken after the one before. */
    private Uri addPhoto(File file, int w, int h, int orientation) throws Exception {
        // The colour comes from the insertion index: index 0 gives rgb(0, 200, 120) and index 10
        // gives rgb(200, 100, 120).
        int color = Color.rgb(20 * paths.size(), 200 - 10 * paths.size(), 120);
        writeJpeg(file, w, h, color);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        // Each photo is one unit newer than the last, so a newest-first grid of all eleven shows
        // photo 10 - i in cell i.
        values.put(MediaStore.Images.Media.DATE_TAKEN, 1000L + paths.size());
        paths.add(file.getAbsolutePath());
        colors.add(color);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts on a fresh clock, so the tap gate left by the last test opens again.
        ClickGuard.release(null);
        // The provider must be registered before addPhoto, because addPhoto inserts through the
        // content resolver.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // The user has seen the picker's tutorials before.
        TutorialManager.setMenuPhotoShown(true);
        TutorialManager.setGalleryShown(true);
        // The picture folder that the source loader scans (fixed when it first loads).
        File pictures = new File(((String[]) ReflectionHelpers.getStaticField(PhotoSourceLoader.class, "roots"))[0]);
        trip = new File(pictures, "Trip");
        party = new File(pictures, "party");
        // This folder holds no photos; the source-list test expects it not to be listed.
        new File(pictures, "Empty").mkdirs();
        // cake.jpg is added first, so it is index 0 and the oldest photo.
        addPhoto(new File(party, "cake.jpg"), 60, 40, 0);
        for (int i = 1; i <= 10; i++) {
            // The newest photo is stored sideways: MediaStore says it shows turned by 90 degrees.
            // The oldest is large.
            addPhoto(new File(trip, "p" + i + ".jpg"), i == 1 ? 1500 : 60 + i, i == 1 ? 1000 : 40, i == 10 ? 90 : 0);
        }
    }

    /** The next test starts as a fresh install: the app's singletons hold this test's files and settings. */
    @After
    public void tearDown() {
        media.db.close();
        ClickGuard.release(null);
        TutorialManager.setMenuPhotoShown(false);
        TutorialManager.setGalleryShown(false);
        // Closes the database singleton and nulls the static fields, so the next getInstance
        // builds fresh objects.
        CollageDatabase.getInstance(null).close();
        ReflectionHelpers.setStaticField(CollageDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
    }

    /** Runs the main thread until the background work that the condition waits for has landed. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A real-time deadline is used because the awaited work runs on other threads. Each pass
        // advances the paused main looper by 50 ms to deliver posted results, then sleeps 2 ms so
        // those threads can progress.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(2);
        } while (System.currentTimeMillis() < end);
        fail("background work did not finish");
    }

    private static Bitmap bitmapOf(ImageView view) {
        Drawable d = view.getDrawable();
        // Returns null when the view has no bitmap yet, which waitFor conditions treat as not
        // loaded.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static boolean near(int expected, int actual) {
        // Sums the absolute red, green and blue differences and ignores alpha. For example, (0,
        // 200, 120) against (5, 195, 124) gives 14, which counts as near.
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the lifecycle up to resumed; the 500 ms idle lets posted work and
        // animations finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /**
     * Set by openPickerFromEditor and used by returnToEditor to deliver the picker's result.
     */
    private CollageEditActivity editor;
    private ShadowActivity.IntentForResult pick;

    /** A new square collage, as the create screen opens it, then its add-photo button. */
    private PhotoPickerActivity openPickerFromEditor() throws Exception {
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CollageEditActivity.class)
                .putExtra("frag", 1)
                .putExtra("brand_id", new BrandDao().getBrandByKey("default").getId())
                .putExtra("canvas_is_square", true);
        // waitFor compares list references, so it waits until the loader publishes a new sources
        // list object rather than a changed one.
        List<?> before = PhotoSourceLoader.getInstance().getSources();
        editor = open(CollageEditActivity.class, edit);
        waitFor(() -> PhotoSourceLoader.getInstance().getSources() != before);
        editor.findViewById(R.id.btn_collage_edit_footer_menu_add_photo_img).performClick();
        pick = shadowOf(editor).getNextStartedActivityForResult();
        // The editor asks with request code 1 and pickmode 2, the multi-photo mode.
        assertEquals(1, pick.requestCode);
        assertEquals(2, pick.intent.getIntExtra("pickmode", 0));
        // The picker is built separately from the recorded intent, since the started activity is
        // not launched for the test.
        return open(PhotoPickerActivity.class, pick.intent);
    }

    /**
     * Clicks the row as well as finding it, and searches only the children currently laid out in
     * the list.
     */
    private static View row(PhotoPickerActivity picker, String label) {
        ListView list = picker.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt_photo_picker_list_item);
            if (text != null && text.getText().toString().equals(label)) {
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static String counter(PhotoPickerActivity picker) {
        return ((TextView) picker.findViewById(R.id.txt_photo_picker_ok)).getText().toString();
    }

    /** Hands the picker's result to the editor and waits until every photo task has reported. */
    private CollageObjectManager returnToEditor(PhotoPickerActivity picker) throws Exception {
        assertTrue(picker.isFinishing());
        // Answers the editor's original request with the result code and intent the picker
        // recorded on finishing.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The editor's load counter reaches zero pending once every photo task has reported,
        // whether it succeeded or failed.
        waitFor(() -> ((CollageEditActivity.LoadCounter) ReflectionHelpers.getField(editor, "loadCounter")).pending == 0);
        return ReflectionHelpers.getField(editor, "collageData");
    }

    @Test
    public void sourceListShowsGalleryTheFoldersWithPhotosAndOtherApps() throws Exception {
        PhotoPickerActivity picker = openPickerFromEditor();
        ListView list = picker.findViewById(R.id.listview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt_photo_picker_list_item);
            if (text != null) {
                labels.add(text.getText().toString());
            }
        }
        // The Empty folder is absent because it holds no photos.
        assertEquals(Arrays.asList("Gallery", "party", "Trip", "From other apps"), labels);
        // Gallery and the folders show their newest photo as a framed thumbnail.
        waitFor(() -> bitmapOf((ImageView) list.getChildAt(2).findViewById(R.id.img_photo_picker_list_item)).getWidth() == 109);
        for (int i = 0; i < 3; i++) {
            Bitmap thumb = bitmapOf((ImageView) list.getChildAt(i).findViewById(R.id.img_photo_picker_list_item));
            assertEquals(109, thumb.getWidth());
            // Gallery and Trip show index 10, the newest photo, while party shows cake.jpg at
            // index 0; the sample at (54, 54) is the middle of a 109-wide thumbnail.
            assertTrue(near(colors.get(i == 1 ? 0 : 10), thumb.getPixel(54, 54)));
        }

        // A folder opens the grid of its own photos only, and Back returns to the list.
        row(picker, "party");
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals("party", ((TextView) picker.findViewById(R.id.txt_photo_picker_head)).getText().toString());
        assertEquals(1, grid.getCount());
        // Each grid cell is tagged with its file path.
        assertEquals(paths.get(0), grid.getChildAt(0).getTag());
        picker.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Back removes the grid but keeps the picker running.
        assertNull(picker.findViewById(R.id.gridview));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void otherAppsAndCameraEachReturnOnePhotoThatTheEditorAdds() throws Exception {
        // Other apps: the system picker answers with a MediaStore Uri, handed back as its file path.
        PhotoPickerActivity picker = openPickerFromEditor();
        row(picker, "From other apps");
        ShadowActivity.IntentForResult content = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, content.intent.getAction());
        // Only the low 16 bits are compared, which is where the request code sits whatever the
        // upper bits carry.
        assertEquals(11, content.requestCode & 0xffff);
        assertEquals("image/*", content.intent.getType());
        // Row id 3 is the third row inserted into the fresh table, which is Trip/p2 at index 2.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3");
        shadowOf(picker).receiveResult(content.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new String[]{paths.get(2)}, shadowOf(picker).getResultIntent().getStringArrayExtra("picked_uris"));
        assertEquals(1, returnToEditor(picker).getPhotos().size());

        // Camera: the photo is taken into the temp file.
        picker = openPickerFromEditor();
        picker.findViewById(R.id.btn_photo_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(10, camera.requestCode & 0xffff);
        // The camera is told to write into the app's temp file.
        File temp = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(StorageUtils.getTempFile(), temp);
        // Writes the file the camera would have written; the camera's result then carries no data
        // intent.
        writeJpeg(temp, 80, 40, Color.RED);
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new String[]{temp.getAbsolutePath()}, shadowOf(picker).getResultIntent().getStringArrayExtra("picked_uris"));
        CollageObjectManager collage = returnToEditor(picker);
        // The photo was moved out of the temp file into the collage's own folder.
        assertEquals(1, collage.getPhotos().size());
        // The editor moved the file to <collage dir>/<photo id>.src, so the temp file is gone.
        assertFalse(temp.exists());
        assertEquals(new File(CollageStore.getCollageDirPath(collage.getCollageId()), collage.getPhotos().get(0).getId() + ".src").getAbsolutePath(),
                ReflectionHelpers.getField(collage.getPhotos().get(0), "mSrcPath"));
    }

    @Test
    public void gridPicksUpToTenAndTheEditorAddsEachWithItsRowAndUndoStep() throws Exception {
        PhotoPickerActivity picker = openPickerFromEditor();
        row(picker, "Gallery");
        GridView grid = picker.findViewById(R.id.gridview);
        // The Gallery lists every photo from every folder, eleven in all, and the counter starts
        // at zero out of a limit of ten.
        assertEquals(11, grid.getCount());
        assertEquals("00/10", counter(picker));
        // Newest first, each cell showing its photo; the sideways one is turned upright.
        waitFor(() -> {
            for (int i = 0; i < 11; i++) {
                Bitmap b = bitmapOf((ImageView) grid.getChildAt(i));
                // Cell i must show photo 10 - i; a cell whose bitmap has not loaded yet keeps
                // waitFor polling.
                if (b == null || !near(colors.get(10 - i), b.getPixel(b.getWidth() / 2, b.getHeight() / 2))) {
                    return false;
                }
            }
            return true;
        });
        Bitmap sideways = bitmapOf((ImageView) grid.getChildAt(0));
        // Cell 0 is p10, stored 70 x 40, and it is shown turned upright to portrait.
        assertTrue(sideways.getHeight() > sideways.getWidth());

        // A second tap deselects; the eleventh photo is refused.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        // A second tap on the same cell deselects it, so the counter returns to zero.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertEquals("00/10", counter(picker));
        for (int i = 0; i < 11; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        assertEquals("10/10", counter(picker));
        // Lets the grid redraw its checked states before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Checkable) grid.getChildAt(9)).isChecked());
        // Cells 0 to 9 fill the limit, so the oldest photo, cake.jpg in cell 10, stays unchecked.
        assertFalse(((Checkable) grid.getChildAt(10)).isChecked());

        picker.findViewById(R.id.btn_photo_picker_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        String[] picked = shadowOf(picker).getResultIntent().getStringArrayExtra("picked_uris");
        for (int i = 0; i < 10; i++) {
            // Picked paths follow the order of selection, newest first.
            assertEquals(paths.get(10 - i), picked[i]);
        }
        CollageObjectManager collage = returnToEditor(picker);
        List<PhotoObject> photos = collage.getPhotos();
        assertEquals(10, photos.size());
        // Each added photo makes one undo step.
        assertEquals(10, ((CollageActionHistory) ReflectionHelpers.getField(editor, "actionHistory")).count());
        SQLiteDatabase db = CollageDatabase.getInstance(editor).getReadableDatabase();
        for (PhotoObject photo : photos) {
            try (Cursor c = db.rawQuery("SELECT type FROM collage_items WHERE _id=? AND collageId=?",
                    new String[]{String.valueOf(photo.getId()), String.valueOf(collage.getCollageId())})) {
                assertTrue(c.moveToFirst());
                // Each photo has its own row in collage_items, and every one of those rows has
                // type 20.
                assertEquals(20, c.getInt(0));
            }
            String path = ReflectionHelpers.getField(photo, "mSrcPath");
            // Landscape photos stay landscape; the one MediaStore lists as turned stands upright.
            assertEquals(path.equals(paths.get(10)), photo.getHeight() > photo.getWidth());
            // The large photo is decoded at a reduced size, the small ones as they are.
            if (path.equals(paths.get(1))) {
                assertTrue(photo.getSrcScale() < 1);
                // The bitmap width is 1500 times the scale, truncated; a scale of 0.5 would give
                // 750.
                assertEquals((int) (1500 * photo.getSrcScale()), photo.getBitmap().getWidth());
            } else {
                // The small photos keep a scale of exactly 1, with zero tolerance.
                assertEquals(1f, photo.getSrcScale(), 0f);
            }
        }
    }

    @Test
    public void onePhotoModeTakesOnlyOneAndBackCancels() throws Exception {
        // As the background's gallery tab opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("pickmode", 1).putExtra("use_mode", 1);
        PhotoPickerActivity picker = open(PhotoPickerActivity.class, intent);
        row(picker, "Trip");
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals(10, grid.getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // In pickmode 1 the limit is one, so the second tap is refused and the counter reads
        // 01/01.
        assertEquals("01/01", counter(picker));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((Checkable) grid.getChildAt(1)).isChecked());
        picker.findViewById(R.id.btn_photo_picker_ok).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertArrayEquals(new String[]{paths.get(10)}, result.getStringArrayExtra("picked_uris"));
        // The result carries the request's pickmode and use_mode back to the caller.
        assertEquals(1, result.getIntExtra("pickmode", 0));
        assertEquals(1, result.getIntExtra("use_mode", 0));

        picker = open(PhotoPickerActivity.class, intent);
        row(picker, "Trip");
        picker.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The first Back only leaves the grid for the source list.
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        // The second Back closes the picker with RESULT_CANCELED.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void aFileThatCannotBeDecodedIsReportedWhileTheOthersAreAdded() throws Exception {
        File broken = new File(trip, "broken.jpg");
        // Listed as the newest photo in Trip, then overwritten with text, so it is grid cell 0 and
        // p10 is cell 1.
        addPhoto(broken, 10, 10, 0);
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        PhotoPickerActivity picker = openPickerFromEditor();
        row(picker, "Trip");
        GridView grid = picker.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        picker.findViewById(R.id.btn_photo_picker_ok).performClick();
        // Only p10 is added, while the broken file is reported in the toast below.
        assertEquals(1, returnToEditor(picker).getPhotos().size());
        assertEquals("Could not add the photo: Error", ShadowToast.getTextOfLatestToast());
    }
}

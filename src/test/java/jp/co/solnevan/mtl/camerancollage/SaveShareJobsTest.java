/*
 * Drives the collage editor and the share screen end to end under Robolectric with native
 * graphics. Each test builds a new collage from an intent, adds a generated photo through the
 * picker's result, saves it, and opens ShareActivity with the intent that the save started.
 * AsyncTask work is caught in a queue and run one task at a time on a single worker thread. settle
 * alternates that queue with idling the main looper until two passes in a row find nothing queued.
 * The helpers chain as open, addPhoto, save, share, each taking the one before's result, and
 * assertions read back the stored JPEG, the database and the started intents, broadcasts, toasts
 * and dialogs.
 */
package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.fragment.ConfirmDialogFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.MailChooserDialogFragment;
import jp.co.solnevan.mtl.camerancollage.state.CollageData;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/** Saving a collage in the editor and sharing it from ShareActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareJobsTest {
    /**
     * Tasks handed to AsyncTask's executor wait here until settle drains them; both the override
     * and settle lock this list, so an add never interleaves with settle's copy-and-clear.
     */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * A single thread, so queued tasks run strictly one after another in queue order and off the
     * main looper.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // AsyncTasks run on a worker thread once the main thread has gone on, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(r -> { synchronized (background) { background.add(r); } });
        // Marks the editor's menu-button tutorial as shown, so opening the editor does not raise
        // that overlay before the footer buttons are clicked.
        TutorialManager.setMenuButtonShown(true);
        // Clears the static click gate left by an earlier test, so the first click here is not
        // swallowed.
        ClickGuard.release(null);
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts a task still running and drops any that are queued, so a failed
        // test leaves no work running into the next one.
        worker.shutdownNow();
    }

    /** Runs the main looper and the queued background work until neither has more to do. */
    private void settle() throws Exception {
        // quiet counts consecutive passes that found an empty queue and resets to 0 whenever a
        // batch ran, since a finished task may post main-thread work that starts another task.
        // Example: pass 1 runs two tasks (quiet 0), pass 2 idles their callbacks and finds nothing
        // (quiet 1), pass 3 finds nothing again (quiet 2) and the loop ends.
        for (int quiet = 0; quiet < 2; ) {
            // idleFor also moves the clock forward 100 ms, so messages posted with short delays
            // get to run during the passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<Runnable> batch;
            synchronized (background) {
                // Copying and then clearing under the lock sends any task queued while this batch
                // runs into the next batch, so no task is lost or run twice.
                batch = new ArrayList<>(background);
                background.clear();
            }
            quiet = batch.isEmpty() ? quiet + 1 : 0;
            for (Runnable r : batch) {
                // get() blocks until the task ends, so tasks never overlap, and it rethrows a
                // task's exception wrapped in ExecutionException, which fails the test.
                worker.submit(r).get();
            }
        }
    }

    private void click(Activity activity, int id) throws Exception {
        // The 600 ms idle lets the click gate's interval from an earlier tap pass; performClick
        // returns true only when a click listener ran, which the assertion requires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.findViewById(id).performClick());
        settle();
    }

    private CollageEditActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume; settle then lets the
        // editor's loading tasks finish before the caller touches it.
        CollageEditActivity editor = Robolectric.buildActivity(CollageEditActivity.class, intent).setup().get();
        settle();
        return editor;
    }

    /** The intent CreateCollageActivity sends for a new free-layout collage. */
    private Intent newCollage() {
        Intent intent = new Intent(ctx, CollageEditActivity.class);
        intent.putExtra("frag", 1);
        // The brand id is read from the database row with key "default", so it matches whatever id
        // that row was given.
        intent.putExtra("brand_id", new BrandDao().getBrandByKey("default").getId());
        intent.putExtra("canvas_is_square", true);
        return intent;
    }

    /** Adds one photo through the footer menu and the picker's result. */
    private CollageEditActivity addPhoto(CollageEditActivity editor) throws Exception {
        click(editor, R.id.btn_collage_edit_footer_menu_add_photo_img);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Clearing the started activities leaves only the share intent for getNextStartedActivity
        // in save.
        shadowOf(editor).clearNextStartedActivities();

        // An opaque 320×240 fill of 0xFF3366CC, giving red 0x33 and blue 0xCC, the values the
        // first test looks for in the saved JPEG.
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        // The same file that aPhotoMissingAtSaveGivesALowQualitySaveAndShareWarns deletes before
        // saving.
        String path = new File(ctx.getFilesDir(), "photo.png").getAbsolutePath();
        BitmapUtils.saveBitmap(photo, path, Bitmap.CompressFormat.PNG);
        Intent picked = new Intent();
        // The result carries plain file paths in a String array, with the pickmode value repeated
        // beside them.
        picked.putExtra("picked_uris", new String[] {path});
        picked.putExtra("pickmode", 2);
        // Delivers the result to the editor's onActivityResult as an answer to the recorded picker
        // request; settle then lets the photo load.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        settle();
        return editor;
    }

    /** Saves through the save button and returns the intent that opens ShareActivity. */
    private Intent save(CollageEditActivity editor) throws Exception {
        click(editor, R.id.btn_edit_save);
        // The click's settle has already run the rendering and storing, so the share intent must
        // be started by now; its "id", "from" and "extra_errno" extras are what the tests read.
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return share;
    }

    private void answerConfirm(FragmentActivity activity, int button) throws Exception {
        // The dialog is found by its tag; the assertion fails the test when no confirm dialog is
        // showing.
        DialogFragment dialog = (DialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG);
        assertNotNull(dialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(dialog.getDialog().findViewById(button).performClick());
        settle();
        // The three-second idle and second settle let delayed main-thread work after the answer
        // run, along with any background tasks it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
    }

    private long query(String sql) {
        // Uses the app's database singleton, so the query sees what the activities wrote; only the
        // first column of the first row is read, and an empty result fails the assertion.
        Cursor c = CollageDatabase.getInstance(ctx).getReadableDatabase().rawQuery(sql, null);
        assertTrue(c.moveToFirst());
        long value = c.getLong(0);
        c.close();
        return value;
    }

    @Test
    public void saveRendersTheJpegStoresTheCollageAndOpensShare() throws Exception {
        // ifnull(max(...), 0) returns 0 when "default" has no row yet, so a fresh database works;
        // e.g. 0 before the save and 1 after.
        String made = "SELECT ifnull(max(makeCount), 0) FROM collage_counts WHERE keyStr = 'default'";
        long before = query(made);
        Intent share = save(addPhoto(open(newCollage())));
        long id = share.getLongExtra("id", 0);
        assertEquals("share", share.getStringExtra("from"));
        assertEquals(0, share.getIntExtra("extra_errno", -1));
        Bitmap jpeg = BitmapFactory.decodeFile(CollageStore.getCollageJpgPath(id));
        // A square canvas renders to a 640×640 JPEG.
        assertEquals(640, jpeg.getWidth());
        assertEquals(640, jpeg.getHeight());
        CollageData entity = new CollageStore().findCollageEntity(id);
        assertFalse(entity.isDraft());
        assertEquals(1, new CollageStore().loadCollage(id, new CollageEditActivity.LoadCounter()).getPhotos().size());
        assertEquals(before + 1, query(made));
        boolean photoDrawn = false;
        // Samples every fourth pixel each way, 160×160 = 25,600 points, and stops at the first
        // whose red and blue lie within 12 of the photo's colour; the tolerance absorbs JPEG
        // rounding, and green is not checked.
        for (int x = 0; x < 640 && !photoDrawn; x += 4) {
            for (int y = 0; y < 640 && !photoDrawn; y += 4) {
                int p = jpeg.getPixel(x, y);
                photoDrawn = Math.abs(Color.red(p) - 0x33) < 12 && Math.abs(Color.blue(p) - 0xCC) < 12;
            }
        }
        assertTrue(photoDrawn);
    }

    @Test
    public void backWithChangesAsksAndYesSavesAndCloses() throws Exception {
        CollageEditActivity editor = addPhoto(open(newCollage()));
        // The editor creates the collage row as it opens, so the last id is the collage being
        // edited.
        long id = new CollageStore().getLastCollageId();
        editor.onBackPressed();
        settle();
        answerConfirm(editor, R.id.btn_dialog_positive);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Answering yes saves and closes with RESULT_OK but starts no share screen.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertFalse(new CollageStore().findCollageEntity(id).isDraft());
        assertTrue(new File(CollageStore.getCollageJpgPath(id)).exists());
    }

    @Test
    public void backWithChangesAndNoDeletesANewCollageButKeepsASavedOne() throws Exception {
        CollageEditActivity editor = addPhoto(open(newCollage()));
        long id = new CollageStore().getLastCollageId();
        editor.onBackPressed();
        settle();
        answerConfirm(editor, R.id.btn_dialog_negative);
        assertTrue(editor.isFinishing());
        // Answering no on a new collage removes both its row and its directory.
        assertNull(new CollageStore().findCollageEntity(id));
        assertFalse(new File(CollageStore.getCollageDirPath(id)).exists());

        // A saved collage opened from the album loses only the photo added since.
        id = save(addPhoto(open(newCollage()))).getLongExtra("id", 0);
        // Reopening with collage_id and the other frag value loads the saved collage for editing.
        Intent album = new Intent(ctx, CollageEditActivity.class);
        album.putExtra("collage_id", id);
        album.putExtra("frag", 2);
        editor = addPhoto(open(album));
        editor.onBackPressed();
        settle();
        answerConfirm(editor, R.id.btn_dialog_negative);
        assertTrue(editor.isFinishing());
        assertEquals(1, new CollageStore().loadCollage(id, new CollageEditActivity.LoadCounter()).getPhotos().size());
        // After no, the saved collage still has its one photo, and no item rows flagged draft = 1
        // remain for it.
        assertEquals(0, query("SELECT count(*) FROM collage_items WHERE collageId = " + id + " AND draft = 1"));
    }

    @Test
    public void backWithoutChangesClosesAndLeavesNoDraft() throws Exception {
        CollageEditActivity editor = open(newCollage());
        long id = new CollageStore().getLastCollageId();
        // Opening alone already stores an entity, which a back press with no edits then removes
        // without asking.
        assertNotNull(new CollageStore().findCollageEntity(id));
        editor.onBackPressed();
        settle();
        // The three-second idle lets the delayed close run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(editor.isFinishing());
        assertNull(new CollageStore().findCollageEntity(id));
    }
    private ShareActivity share(Intent intent) throws Exception {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Taps a row of the share list: 0 gallery, 1 mail, 2 LINE, 3 Instagram, 4 other. */
    private void tapTarget(ShareActivity activity, int row) throws Exception {
        // The row must be a laid-out child of the list; its position and id are both passed as the
        // row index.
        ListView list = (ListView) activity.findViewById(R.id.listView_share_other_target);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(list.performItemClick(list.getChildAt(row), row, row));
        settle();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Only the package name is set, which is enough for the share screen to find the app
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static File streamFile(Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // EXTRA_STREAM must hold a file: URI, so its path can be decoded straight from disk.
        assertEquals("file", uri.getScheme());
        return new File(uri.getPath());
    }

    @Test
    public void galleryCopiesTheJpegToThePublicFolderAndAnnouncesIt() throws Exception {
        Intent intent = save(addPhoto(open(newCollage())));
        ShareActivity activity = share(intent);
        tapTarget(activity, 0);

        // get(0) takes the first broadcast sent during this test, which must be the media scan for
        // the new copy.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File copy = new File(scan.getData().getPath());
        assertEquals(StorageUtils.getPublicAppDir(), copy.getParentFile());
        // The copy in the public folder is byte for byte the stored JPEG, not re-encoded.
        assertArrayEquals(Files.readAllBytes(new File(CollageStore.getCollageJpgPath(intent.getLongExtra("id", 0))).toPath()),
                Files.readAllBytes(copy.toPath()));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG));
    }

    @Test
    public void mailStartsTheChosenMailAppWithTheImage() throws Exception {
        Intent gmail = new Intent(Intent.ACTION_SEND).setType("message/rfc822").setPackage("com.google.android.gm");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.android.gm";
        info.activityInfo.name = "ComposeActivity";
        // Registering the resolve info makes the mail query return this SEND/message/rfc822
        // handler; it appears as the chooser's first row.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(gmail, info);
        ShareActivity activity = share(save(addPhoto(open(newCollage()))));
        tapTarget(activity, 1);

        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MailChooserDialogFragment.TAG);
        ViewGroup targets = (ViewGroup) chooser.getDialog().findViewById(R.id.share_mail_list);
        assertEquals(2, targets.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(targets.getChildAt(0).findViewById(R.id.img_share_app_name).performClick());
        settle();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("message/rfc822", mail.getType());
        assertNotNull(BitmapFactory.decodeFile(streamFile(mail).getPath()));
        // Choosing an app also dismisses the chooser.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MailChooserDialogFragment.TAG));
    }

    @Test
    public void lineSaysNotInstalledElseConfirmsAndOpensTheImage() throws Exception {
        ShareActivity activity = share(save(addPhoto(open(newCollage()))));
        tapTarget(activity, 2);
        // Without the app installed, only a toast appears and no confirm dialog.
        assertEquals(ctx.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG));

        install("jp.naver.line.android");
        tapTarget(activity, 2);
        answerConfirm(activity, R.id.btn_dialog_positive);
        Intent line = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertTrue(line.getDataString(), line.getDataString().startsWith("line://msg/image/"));
        File png = new File(line.getDataString().substring("line://msg/image".length()));
        assertEquals(StorageUtils.getPublicShareDir(), png.getParentFile());
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
    }

    @Test
    public void instagramConfirmsAndSendsAPortraitCollagePaddedSquare() throws Exception {
        install("com.instagram.android");
        // Replaces the square flag that newCollage set, giving a portrait canvas.
        Intent rect = newCollage().putExtra("canvas_is_square", false);
        Intent intent = save(addPhoto(open(rect)));
        ShareActivity activity = share(intent);
        tapTarget(activity, 3);
        answerConfirm(activity, R.id.btn_dialog_positive);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        Bitmap jpeg = BitmapFactory.decodeFile(CollageStore.getCollageJpgPath(intent.getLongExtra("id", 0)));
        Bitmap png = BitmapFactory.decodeFile(streamFile(send).getPath());
        assertTrue(jpeg.getHeight() > jpeg.getWidth());
        // The sent PNG is a square whose side equals the JPEG's height.
        assertEquals(jpeg.getHeight(), png.getWidth());
        assertEquals(jpeg.getHeight(), png.getHeight());
        // Opaque white one pixel in from the left on the middle row shows the narrower image is
        // padded with white.
        assertEquals(0xFFFFFFFF, png.getPixel(1, png.getHeight() / 2));
    }

    @Test
    public void otherSendsTheImageToAnyApp() throws Exception {
        ShareActivity activity = share(save(addPhoto(open(newCollage()))));
        tapTarget(activity, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertNull(send.getPackage());
        assertNotNull(BitmapFactory.decodeFile(streamFile(send).getPath()));
    }

    @Test
    public void topReturnsResultTwoAndTheEditorClosesToo() throws Exception {
        CollageEditActivity editor = addPhoto(open(newCollage()));
        Intent intent = save(editor);
        ShareActivity activity = share(intent);
        click(activity, R.id.btn_top);
        assertTrue(activity.isFinishing());
        // The top button finishes the share screen with result code 2.
        assertEquals(2, shadowOf(activity).getResultCode());

        // Delivers that result code, with no data, to the editor as the finished share screen
        // would.
        shadowOf(editor).receiveResult(intent, 2, null);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aPhotoMissingAtSaveGivesALowQualitySaveAndShareWarns() throws Exception {
        CollageEditActivity editor = addPhoto(open(newCollage()));
        // The photo file is removed after it was added but before saving, so the save cannot
        // reread it; the share intent then carries extra_errno 3 and the share screen shows the
        // low-quality warning.
        assertTrue(new File(ctx.getFilesDir(), "photo.png").delete());
        Intent intent = save(editor);
        assertEquals(3, intent.getIntExtra("extra_errno", 0));
        share(intent);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.dialog_message_collage_save_lowquality_error),
                shadowOf(warning).getMessage().toString());
    }
}

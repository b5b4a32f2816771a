package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.fragment.ConfirmDialogFragment;
import jp.co.solnevan.mtl.camerancollage.state.CollageData;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/** Saving a collage in the editor and sharing it from ShareActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareJobsTest {
    private final List<Runnable> background = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // AsyncTasks run on a worker thread once the main thread has gone on, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(r -> { synchronized (background) { background.add(r); } });
        TutorialManager.setMenuButtonShown(true);
        ClickGuard.release(null);
    }

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    /** Runs the main looper and the queued background work until neither has more to do. */
    private void settle() throws Exception {
        for (int quiet = 0; quiet < 2; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<Runnable> batch;
            synchronized (background) {
                batch = new ArrayList<>(background);
                background.clear();
            }
            quiet = batch.isEmpty() ? quiet + 1 : 0;
            for (Runnable r : batch) {
                worker.submit(r).get();
            }
        }
    }

    private void click(Activity activity, int id) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.findViewById(id).performClick());
        settle();
    }

    private CollageEditActivity open(Intent intent) throws Exception {
        CollageEditActivity editor = Robolectric.buildActivity(CollageEditActivity.class, intent).setup().get();
        settle();
        return editor;
    }

    /** The intent CreateCollageActivity sends for a new free-layout collage. */
    private Intent newCollage() {
        Intent intent = new Intent(ctx, CollageEditActivity.class);
        intent.putExtra("frag", 1);
        intent.putExtra("brand_id", new BrandDao().getBrandByKey("default").getId());
        intent.putExtra("canvas_is_square", true);
        return intent;
    }

    /** Adds one photo through the footer menu and the picker's result. */
    private CollageEditActivity addPhoto(CollageEditActivity editor) throws Exception {
        click(editor, R.id.btn_collage_edit_footer_menu_add_photo_img);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(editor).clearNextStartedActivities();

        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        String path = new File(ctx.getFilesDir(), "photo.png").getAbsolutePath();
        BitmapUtils.saveBitmap(photo, path, Bitmap.CompressFormat.PNG);
        Intent picked = new Intent();
        picked.putExtra("picked_uris", new String[] {path});
        picked.putExtra("pickmode", 2);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        settle();
        return editor;
    }

    /** Saves through the save button and returns the intent that opens ShareActivity. */
    private Intent save(CollageEditActivity editor) throws Exception {
        click(editor, R.id.btn_edit_save);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return share;
    }

    @Test
    public void saveRendersTheJpegStoresTheCollageAndOpensShare() throws Exception {
        Intent share = save(addPhoto(open(newCollage())));
        long id = share.getLongExtra("id", 0);
        assertEquals("share", share.getStringExtra("from"));
        assertEquals(0, share.getIntExtra("extra_errno", -1));
        Bitmap jpeg = android.graphics.BitmapFactory.decodeFile(CollageStore.getCollageJpgPath(id));
        assertNotNull(jpeg);
        CollageData entity = new CollageStore().findCollageEntity(id);
        assertFalse(entity.isDraft());
        assertEquals(1, new CollageStore().loadCollage(id, new CollageEditActivity.LoadCounter()).getPhotos().size());
        Cursor c = CollageDatabase.getInstance(ctx).getReadableDatabase()
                .rawQuery("SELECT makeCount FROM collage_counts WHERE keyStr = 'default'", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }
    private void answerConfirm(android.support.v4.app.FragmentActivity activity, int button) throws Exception {
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG);
        assertNotNull(dialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(dialog.getDialog().findViewById(button).performClick());
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
    }

    @Test
    public void backWithChangesAsksAndYesSavesAndCloses() throws Exception {
        CollageEditActivity editor = addPhoto(open(newCollage()));
        long id = new CollageStore().getLastCollageId();
        editor.onBackPressed();
        settle();
        answerConfirm(editor, R.id.btn_dialog_positive);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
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
        assertNull(new CollageStore().findCollageEntity(id));

        // A saved collage opened from the album loses only the photo added since.
        id = save(addPhoto(open(newCollage()))).getLongExtra("id", 0);
        Intent album = new Intent(ctx, CollageEditActivity.class);
        album.putExtra("collage_id", id);
        album.putExtra("frag", 2);
        editor = addPhoto(open(album));
        editor.onBackPressed();
        settle();
        answerConfirm(editor, R.id.btn_dialog_negative);
        assertTrue(editor.isFinishing());
        assertEquals(1, new CollageStore().loadCollage(id, new CollageEditActivity.LoadCounter()).getPhotos().size());
        Cursor c = CollageDatabase.getInstance(ctx).getReadableDatabase()
                .rawQuery("SELECT count(*) FROM collage_items WHERE collageId = " + id + " AND draft = 1", null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void backWithoutChangesClosesAndLeavesNoDraft() throws Exception {
        CollageEditActivity editor = open(newCollage());
        long id = new CollageStore().getLastCollageId();
        assertNotNull(new CollageStore().findCollageEntity(id));
        editor.onBackPressed();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(editor.isFinishing());
        assertNull(new CollageStore().findCollageEntity(id));
    }
}

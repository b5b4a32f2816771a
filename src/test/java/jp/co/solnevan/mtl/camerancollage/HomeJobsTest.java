/*
 * Exercises the home screen's Info and Album screens through taps and back presses, checking what
 * the views show and which activities get started. Collages are created directly through
 * CollageStore and rendered to their JPEG files before the home screen launches, so the album
 * finds them. Before each test every saved collage is deleted; after it the tap gate is reopened
 * and the seeding mark is cleared. Pager pages are found by their scroll position, and album
 * dialogs through the album's confirm fragment. Each tap is followed by one second of looper time.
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
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.fragment.AlbumFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.ConfirmDialogFragment;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.state.CollageData;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/** The home screen's Info and Album screens, opened from the header the way a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

    /**
     * The tap gate and the database helper are app-wide and outlive each test: the gate opens,
     * and collages that earlier tests saved go.
     */
    @Before
    public void startClean() {
        ClickGuard.release(null);
        // Deleting every listed collage through the store leaves the album empty for tests that
        // expect no content.
        CollageStore store = new CollageStore();
        for (CollageData collage : store.listCollages()) {
            store.deleteCollage(collage.getId());
        }
    }

    /**
     * For the tests after: the screens go without onDestroy, so the gate opens as it would there;
     * and the settings, which outlive the test too, lose their "brands seeded" mark, so the next
     * app start seeds the built-in brands' files into its own files folder as a fresh install does.
     */
    @After
    public void leaveAFreshStart() {
        ClickGuard.release(null);
        AppSettings.getInstance().setBundleVersion(0);
    }

    /** A collage of the brand, with a label, saved and rendered as the editor does it; returns its id. */
    private static long savedCollage(String brandKey) {
        CollageStore store = new CollageStore();
        CollageObjectManager manager = store.createBrandCollage(brandKey);
        // A 640 by 640 canvas with the label at its centre, (320, 320).
        manager.setCanvasWidth(640);
        manager.setCanvasHeight(640);
        LabelTextObject label = new LabelTextObject(320, 320, "Hi", 0);
        // The label takes its id from a new collage item row before it is added, so the saved
        // collage refers to that row.
        label.setId(store.insertCollageItem(manager.getCollageId(), 11));
        manager.addObject(label);
        store.saveCollage(manager);
        // Renders at 320 by 320, half the canvas each way, to the collage's JPEG path, which the
        // delete test later checks is removed.
        store.renderCollageToFile(manager, CollageStore.getCollageJpgPath(manager.getCollageId()), 320, 320, null);
        return manager.getCollageId();
    }

    /** Taps the view and lets its animations and the tap guard run out. */
    private static void tap(View view) {
        assertTrue(view.performClick());
        idle();
    }

    private static void idle() {
        // Advances the main looper by one second, running everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page the pager shows now. */
    private static View shownPage(Activity home, int pagerId) {
        ViewPager pager = (ViewPager) home.findViewById(pagerId);
        // The pager must be visible: in the album only one of the grid and single pagers shows at
        // a time.
        assertEquals(View.VISIBLE, pager.getVisibility());
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page counts as shown when its left edge equals the pager's scroll offset; if none
            // is aligned, the test fails.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static MainActivity openAlbum() throws Exception {
        // StartApp.launch gives the home screen, and the album button opens the album inside it.
        MainActivity home = (MainActivity) StartApp.launch();
        tap(home.findViewById(R.id.btn_main_album));
        return home;
    }

    /** A view of the dialog that the album shows. */
    private static View albumDialogView(MainActivity home, int id) {
        // Only the first AlbumFragment found is searched, in its child fragment manager, where the
        // confirm dialog sits under its tag; with no album the test fails.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlbumFragment) {
                DialogFragment dialog = (DialogFragment) f.getChildFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG);
                return dialog.getDialog().findViewById(id);
            }
        }
        throw new AssertionError("no album");
    }

    /** The single view's page, after a grid cell was tapped to open it. */
    private static View openSingle(Activity home, int smallThumbId) {
        // Tapping a grid cell hides the grid and shows the single pager at that collage.
        tap(shownPage(home, R.id.view_pager_multi).findViewById(smallThumbId));
        return shownPage(home, R.id.view_pager_single);
    }

    @Test
    public void aboutAndTermsShowUnderTheirHeaderAndBackReturns() throws Exception {
        Activity home = StartApp.launch();
        // The header view stays across screens; only its drawable changes.
        ImageView header = (ImageView) home.findViewById(R.id.img_main_header);
        tap(home.findViewById(R.id.btn_main_info));
        tap(home.findViewById(R.id.btn_info_about_us));
        String version = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) home.findViewById(R.id.txt_version_name)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.txt_open_source_license)).getText().toString().contains("Apache License 2.0"));
        // getCreatedFromResId tells which drawable resource the header image was made from.
        assertEquals(R.drawable.main_header_logo_about_us, shadowOf(header.getDrawable()).getCreatedFromResId());

        // Back from About returns to Info, where the header has no image.
        home.onBackPressed();
        idle();
        assertNull(home.findViewById(R.id.txt_version_name));
        assertNull(header.getDrawable());
        tap(home.findViewById(R.id.btn_info_terms_of_service));
        TextView terms = (TextView) home.findViewById(R.id.txt_terms);
        assertEquals(R.drawable.main_header_logo_term_of_service, shadowOf(header.getDrawable()).getCreatedFromResId());
        // The first link span in the terms text is clicked directly, and the started activity must
        // carry that link's URL as its data.
        URLSpan link = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class)[0];
        link.onClick(terms);
        assertEquals(link.getURL(), shadowOf(home).getNextStartedActivity().getDataString());

        // Two backs: from Terms to Info, then from Info to the home cover.
        home.onBackPressed();
        idle();
        home.onBackPressed();
        idle();
        assertNull(home.findViewById(R.id.btn_info_about_us));
        assertNotNull(home.findViewById(R.id.imageView_magazine));
    }

    /** Recreated, as on a rotation, the home screen still shows one cover. */
    @Test
    public void recreatedHomeShowsOneCover() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // recreate runs the destroy and rebuild that a rotation causes; the container must still
        // hold exactly one child.
        home.recreate();
        idle();
        assertEquals(1, ((ViewGroup) home.get().findViewById(R.id.magazine_container)).getChildCount());
    }

    @Test
    public void savedCollagesShowInTheGridAndOneByOne() throws Exception {
        // Five collages at four cells per page give two grid pages, with the newest first: cell 1
        // holds ids[4] and cell 3 holds ids[2].
        long[] ids = new long[5];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = savedCollage("default");
        }
        MainActivity home = openAlbum();
        assertEquals(View.GONE, home.findViewById(R.id.bg_album_no_content).getVisibility());
        View grid = shownPage(home, R.id.view_pager_multi);
        assertEquals("01/02", ((TextView) grid.findViewById(R.id.txt_album_page)).getText().toString());
        int[] cells = { R.id.img_album_collage_thumb_small_1, R.id.img_album_collage_thumb_small_2,
                R.id.img_album_collage_thumb_small_3, R.id.img_album_collage_thumb_small_4 };
        for (int i = 0; i < 4; i++) {
            ImageView cell = (ImageView) grid.findViewById(cells[i]);
            assertEquals(ids[4 - i], cell.getTag());
            assertNotNull(cell.getDrawable());
        }

        // The third cell opens the single view on the third of five collages, ids[2].
        View single = openSingle(home, R.id.img_album_collage_thumb_small_3);
        assertEquals(View.GONE, home.findViewById(R.id.view_pager_multi).getVisibility());
        assertEquals("03/05", ((TextView) single.findViewById(R.id.txt_album_page)).getText().toString());
        assertEquals(ids[2], single.findViewById(R.id.img_album_collage_thumb).getTag());

        ((ViewPager) home.findViewById(R.id.view_pager_single)).setCurrentItem(4, false);
        idle();
        tap(shownPage(home, R.id.view_pager_single).findViewById(R.id.btn_album_state_to_multi));
        assertEquals(View.GONE, home.findViewById(R.id.view_pager_single).getVisibility());
        grid = shownPage(home, R.id.view_pager_multi);
        assertEquals("02/02", ((TextView) grid.findViewById(R.id.txt_album_page)).getText().toString());
        assertEquals(ids[0], grid.findViewById(R.id.img_album_collage_thumb_small_1).getTag());
    }

    @Test
    public void tappingACollageOpensItInTheEditor() throws Exception {
        long id = savedCollage("default");
        MainActivity home = openAlbum();
        tap(openSingle(home, R.id.img_album_collage_thumb_small_1).findViewById(R.id.img_album_collage_thumb));
        // The editor is started for a result with request code 1, the collage's id and frag 2.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CollageEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertEquals(id, started.intent.getLongExtra("collage_id", 0));
        assertEquals(2, started.intent.getIntExtra("frag", 0));
        // made by this version: no notice about multi-line labels over its label
        Robolectric.buildActivity(CollageEditActivity.class, started.intent).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shareOpensTheShareScreenForThatCollage() throws Exception {
        long id = savedCollage("default");
        MainActivity home = openAlbum();
        // Share starts ShareActivity, not for a result, with the collage's id and "album" as its
        // origin.
        tap(openSingle(home, R.id.img_album_collage_thumb_small_1).findViewById(R.id.btn_album_share));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("id", 0));
        assertEquals("album", started.getStringExtra("from"));
    }

    @Test
    public void deleteAsksThenRemovesTheCollageAndItsFiles() throws Exception {
        long id = savedCollage("default");
        File jpg = new File(CollageStore.getCollageJpgPath(id));
        assertTrue(jpg.exists());
        MainActivity home = openAlbum();
        // Delete only asks first: the collage stays stored until the dialog's positive button is
        // tapped.
        tap(openSingle(home, R.id.img_album_collage_thumb_small_1).findViewById(R.id.btn_album_delete));
        assertNotNull(new CollageStore().findCollageEntity(id));

        // Confirming removes the row, the JPEG and the collage folder, and with nothing left the
        // album shows its empty notice.
        tap(albumDialogView(home, R.id.btn_dialog_positive));
        assertNull(new CollageStore().findCollageEntity(id));
        assertFalse(jpg.exists());
        assertFalse(new File(CollageStore.getCollageDirPath(id)).exists());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bg_album_no_content).getVisibility());
    }

    @Test
    public void emptyAlbumShowsItsNoticeWhichLeadsBack() throws Exception {
        MainActivity home = openAlbum();
        View notice = home.findViewById(R.id.bg_album_no_content);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // The notice's image leads out of the album back to the home cover, so the notice leaves
        // the view hierarchy.
        tap(home.findViewById(R.id.img_album_no_content));
        assertNull(home.findViewById(R.id.bg_album_no_content));
        assertNotNull(home.findViewById(R.id.imageView_magazine));
    }

    @Test
    public void aCollageOfAnUnavailableBrandShowsANotice() throws Exception {
        // A brand saved with visible false counts as unavailable, yet its collage still shows in
        // the album.
        BrandCatalog gone = new BrandCatalog();
        gone.setKeyStr("gone");
        gone.setName("Gone Brand");
        gone.setVisible(false);
        new BrandDao().saveBrand(gone);
        savedCollage("gone");
        MainActivity home = openAlbum();
        tap(openSingle(home, R.id.img_album_collage_thumb_small_1).findViewById(R.id.img_album_collage_thumb));
        // Tapping that collage starts no activity and instead shows the album's dialog, naming the
        // brand.
        assertNull(shadowOf(home).getNextStartedActivity());
        TextView message = (TextView) albumDialogView(home, R.id.txt_dialog_message);
        assertEquals(home.getString(R.string.brand_not_available, "Gone Brand"), message.getText().toString());
    }
}

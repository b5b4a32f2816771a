/*
 * Runs the collage editing screen. It creates or loads a collage model, hands it to the CCCanvas
 * view, and changes that model in answer to canvas touches and to callbacks from overlay fragments
 * (text, stamp, background, layout, photo menu, photo edit, trim), pushing undo actions onto a
 * shared CollageActionHistory that undo pops and reverses by type. Slow work runs in static
 * AsyncTask subclasses that hold the activity through a WeakReference. Photo and background loads
 * report back through LoadCounter; save and discard set the shared busy flag and close the screen
 * through the canvas pending callback. Mode flags (editMode, trimMode, overlayOpen,
 * downloadPending, busy) decide which touches, taps and back presses are honoured. On recreation,
 * onSaveInstanceState writes the collage to storage and stores its id and extra state, which init
 * reads back as an existing collage.
 */
package jp.co.solnevan.mtl.camerancollage;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.co.solnevan.mtl.camerancollage.async.ProgressTask;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.collage.BaseTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.BgObject;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.ImageObject;
import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.LayoutInfo;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoStubObject;
import jp.co.solnevan.mtl.camerancollage.collage.Pos2d;
import jp.co.solnevan.mtl.camerancollage.collage.StampObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateBgObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateLayout;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateObject;
import jp.co.solnevan.mtl.camerancollage.collage.TrimImages;
import jp.co.solnevan.mtl.camerancollage.collage.TrimObject;
import jp.co.solnevan.mtl.camerancollage.collage.TrimPath;
import jp.co.solnevan.mtl.camerancollage.collage.filter.FrameFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.ImageFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.TrimFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter.CCImageFilterGroup;
import jp.co.solnevan.mtl.camerancollage.collage.history.CollageAction;
import jp.co.solnevan.mtl.camerancollage.collage.history.CollageActionHistory;
import jp.co.solnevan.mtl.camerancollage.collage.modifier.AnimationScaleModifier;
import jp.co.solnevan.mtl.camerancollage.util.DeviceUtils;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.fragment.BgSelectorFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.BrandLoadingFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.CollageEditFooterMenuFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.CollageEditTrimFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.ConfirmDialogFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.LayoutSelectorFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.LoadingDialogFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.PhotoEditFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.PhotoMenuFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.StampPickerFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.StampSelectorFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.TextEditFragment;
import jp.co.solnevan.mtl.camerancollage.network.Downloader;
import jp.co.solnevan.mtl.camerancollage.photos.BitmapCache;
import jp.co.solnevan.mtl.camerancollage.photos.PhotoSourceLoader;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.state.CollageData;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.app.AnalyticsTracker;
import jp.co.solnevan.mtl.camerancollage.app.AppUtils;
import jp.co.solnevan.mtl.camerancollage.app.DeviceCompat;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.app.StateHolder;
import jp.co.solnevan.mtl.camerancollage.widget.AutoDismissPopup;
import jp.co.solnevan.mtl.camerancollage.widget.CCCanvas;
import jp.co.solnevan.mtl.camerancollage.widget.CCImageView;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.PageSelection;

/**
 * コラージュ作成 編集
 */
public class CollageEditActivity extends BaseActivity
        implements
        View.OnClickListener,
        CollageEditFooterMenuFragment.MenuCallback,
        StampPickerFragment.OnStampPickedListener,
        ConfirmDialogFragment.ConfirmDialogListener,
        BrandLoadingFragment.LoadingCallback,
        BgSelectorFragment.BgSelectionListener,
        LayoutSelectorFragment.LayoutSelectListener,
        PhotoEditFragment.EditListener,
        CollageEditTrimFragment.TrimFilterListener,
        TextEditFragment.Host,
        PhotoMenuFragment.PhotoMenuListener,
        CCCanvas.CanvasCallback,
        CCCanvas.OnCompleteListener {

    /** タグ */
    static final String TAG = CollageEditActivity.class.getSimpleName();

    /**
     * ロードカウンター
     */
    public static class LoadCounter {
        /**
         * Number of photo or background loads started and not yet reported back. AddPhotoTask
         * decrements it once per result, while LoadPhotoTask and LoadBackgroundTask set it
         * straight to 0. While it is above 0, save, back presses and template or stub taps are
         * refused.
         */
        public int pending;
        /**
         * Failed loads in the current batch other than out-of-memory ones. The batch's single
         * toast is shown, and the counter reset, once pending returns to 0.
         */
        public int errors;
        /**
         * Loads whose error holder reported out-of-memory. When any are counted, the batch toast
         * uses the out_of_memory text instead of the generic error, even if plain errors were
         * counted too.
         */
        public int outOfMemory;

        /**
         * Called before each new batch and after a batch's error toast, so counts from an earlier
         * batch do not feed into the next batch's message.
         */
        public void reset() {
            pending = 0;
            errors = 0;
            outOfMemory = 0;
        }

    }

    /** 実行時時間用 */
    private long resumeTimeMillis;
    /**
     * Accumulated foreground editing time. onPause and the save button each add the span since
     * resumeTimeMillis and move that mark to now, so a session resumed at 1,000 ms and paused at
     * 6,000 ms adds 5,000. It is carried through recreation in the bundle and sent with the save
     * analytics event.
     */
    private long runningTimeMsec;
    /**
     * Activity-level change flag kept alongside the model's own dirty flag. Touches, layout, frame
     * width and canvas size changes set it, a successful save clears it, and hasUnsavedChanges ORs
     * the two flags to decide whether back asks to save.
     */
    private boolean dirty;

    /** ヘッダー */
    private View headerLayout;
    /** フッターメニュー */
    private CollageEditFooterMenuFragment footerMenuFragment;
    /** 素材マネージャ */
    private BrandDao brandManager;
    /**
     * Decodes stamp and background assets, updates their timestamps, and reports whether brand
     * material still needs downloading. It is created only after the collage brand has been
     * resolved in init.
     */
    private BrandAssetDao materialManager;
    /** 描画ビュー */
    private CCCanvas canvas;
    /** セーブマネージャ */
    private CollageStore collageStorage;
    /** モデル */
    private CollageObjectManager collageData;
    /** アクションヒストリ */
    private CollageActionHistory actionHistory;
    /** 選択されたフォト */
    private PhotoObject selectedPhoto;
    /** 選択されたテキスト */
    private BaseTextObject selectedText;
    /** ブランド */
    private BrandCatalog collageBrand;
    /** タッチID */
    private long targetObjectId;
    /** オーバーレイ表示フラグ */
    private boolean overlayOpen;
    /** トリムモードフラグ */
    private boolean trimMode;
    /** 編集モードフラグ */
    private boolean editMode;
    /** ダウンロードペンディングフラグ */
    private boolean downloadPending;
    /** ビジーフラグ */
    private boolean busy;
    /** 新規コラージュフラグ */
    private boolean isNewCollage;
    /**
     * True between onResume and onPause. Download callbacks that arrive while it is false defer
     * their UI work: the failure dialog through showDownloadFailed, and removal of the loading
     * fragment through onResumeFragments.
     */
    private boolean resumed;

    /** キャンバスヘルパー */
    private PageSelection canvasHelper;
    /** ロードカウンター */
    private LoadCounter loadCounter = new LoadCounter();

    /** 未処理トリム */
    PendingTrim pendingTrim;

    /** 未処理トリムクラス */
    static class PendingTrim {
        /**
         * Freshly loaded photo that will take the stub's place once a trim is applied. The trim
         * fragment edits a copy of it, not this object.
         */
        PhotoObject photo;
        /**
         * Template stub that stays on the canvas until onFilterReady's onBefore swaps it out. It
         * is kept so the SELECT_PHOTO undo action can put it back.
         */
        PhotoStubObject stub;
    }

    /** チュートリアルポップアップ */
    private boolean firstPhotoPending = false;
    /**
     * Popup created in onFirstPhotoDrawn once firstPhotoPending has led the canvas to report the
     * first photo. onBackPressed dismisses it first if it is still showing.
     */
    private AutoDismissPopup tutorialPopup = null;
    /** ダウンロードエラー */
    private boolean showDownloadFailed = false;

    /*
     * 初期化
     */
    private void init(Bundle savedInstanceState) {
        // Builds the editing session from the launch intent or, after recreation, from the saved
        // bundle. It wires up the header and canvas, branches on the start flag to create or load
        // the model, then starts either a brand material download or the initial photo loads.
        // Every branch that cannot obtain a brand or a model finishes the activity and returns
        // before later steps use those fields.
        Fragment fragment;

        // Must come first, because every findViewById call below reads from this layout.
        setContentView(R.layout.activity_collage_edit);

        this.headerLayout = this.findViewById(R.id.header_layout);
        // The close button is hidden, so leaving the screen goes through onBackPressed; only save
        // and undo get click listeners here.
        findViewById(R.id.btn_edit_close).setVisibility(View.GONE);
        findViewById(R.id.btn_edit_save).setOnClickListener(this);
        findViewById(R.id.btn_undo).setOnClickListener(this);

        // 描画ビュー
        this.canvas = (CCCanvas) findViewById(R.id.collage_canvas);
        // From here on the activity receives the canvas's callbacks, before any model is attached
        // to it.
        this.canvas.setCallback(this);

        // フッターメニュー
        this.footerMenuFragment = (CollageEditFooterMenuFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_collage_edit_footer_menu);

        // Intent
        Intent intent = getIntent();

        // Check intent
        if (intent == null) {
            // Without an intent there are no extras to decide what to open, so the screen closes.
            finish();
            return;
        }

        // Clear bitmap cache
        BitmapCache.clear();
        // Bitmaps cached by an earlier session are dropped, and a collection is requested, before
        // this collage's images are decoded.
        System.gc();
        // Create manager
        this.brandManager = new BrandDao();
        this.collageStorage = new CollageStore();
        // The PageSelection helper is passed on to StampSelectorFragment in onAddStampClick.
        this.canvasHelper = new PageSelection();
        // Create new action history
        this.actionHistory = new CollageActionHistory(getApplicationContext());
        // Confirm dialog
        fragment = getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG);
        // A confirm dialog that the fragment manager restored after recreation is dismissed, so it
        // does not reappear over the freshly loaded collage.
        if (fragment != null && fragment instanceof ConfirmDialogFragment) {
            ((ConfirmDialogFragment) fragment).dismissAllowingStateLoss();
        }
        // Loading dialog
        fragment = getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
        // A loading dialog left over from a save interrupted by recreation is dismissed here,
        // because the task that would have dismissed it belonged to the old instance.
        if (fragment != null && fragment instanceof LoadingDialogFragment) {
            ((LoadingDialogFragment) fragment).dismissAllowingStateLoss();
        }

        // Variable for pick image intent
        int startType = intent.getIntExtra("start_type", 0);
        // isSquare is used only by the brand-new branch; the existing-collage branch recomputes it
        // from the stored canvas size.
        boolean isSquare = intent.getBooleanExtra("canvas_is_square", false);

        // Intent flag
        int flag = intent.getIntExtra("frag", 0);
        // Collage id
        long collageId = intent.getLongExtra("collage_id", 0);
        // Restore
        boolean isRestore = false;
        // After recreation, a positive saved id switches to the existing-collage branch whatever
        // the launch flag was, so even a collage started as new is reloaded from what
        // onSaveInstanceState wrote. A save that failed in onSaveInstanceState stores no id, and
        // then the launch intent is followed again.
        if (savedInstanceState != null) {
            collageId = savedInstanceState.getLong("key_collage_id", 0);
            if (collageId > 0) {
                isRestore = true;
                flag = 2;
            }
        }
        // Switch by start flag
        switch (flag) {
            // New collage from a brand id. A missing brand ends the activity; otherwise the model
            // is created from the brand key, and firstPhotoPending makes the first drawn photo
            // show the tutorial popup.
            case 1:
                // New collage from brand
                this.firstPhotoPending = true;
                this.isNewCollage = true;
                // Get brand id
                long brandId = intent.getLongExtra("brand_id", -1);
                this.collageBrand = this.brandManager.getBrandById(brandId);
                if (this.collageBrand == null) {
                    finish();
                    return;
                }
                // Create
                this.collageData = this.collageStorage.createBrandCollage(this.collageBrand.getKeyStr());
                // Add history
                for (CollageObject object : this.collageData.getObjects()) {
                    // Each object created with the collage receives the shared history before the
                    // model is handed to the canvas.
                    object.setHistory(this.actionHistory);
                }
                // Load collage data
                this.canvas.setCollageData(this.collageData);
                // Square or rect
                applyCanvasSize(isSquare);
                break;
            // Existing collage. The source is the bundle's entity on restore, the stored entity
            // when startType is 2, or the collage id otherwise; loadCounter collects any decode
            // failures during the load.
            case 2:
                // Existing collage
                // Is new collage?
                this.isNewCollage = false;
                // Create
                loadCounter.reset();
                // Make a entity for save collage
                CollageData entity = null;
                if (isRestore) {
                    entity = (CollageData) savedInstanceState.getSerializable("key_collage_entity");
                    this.collageData = this.collageStorage.loadCollageFromEntity(collageId, loadCounter, entity);
                }
                else {
                    // Create entity
                    if (startType == 2) {
                        // startType 2 loads from the stored entity but treats the collage as new.
                        // As a result, discarding it deletes the whole collage, a first save
                        // increments the brand's make count, and the first drawn photo shows the
                        // tutorial.
                        entity = this.collageStorage.findCollageEntity(collageId);
                        this.collageData = this.collageStorage.loadCollageFromEntity(collageId, loadCounter, entity);
                        this.isNewCollage = true;
                        this.firstPhotoPending = true;
                    }
                    else {
                        this.collageData = this.collageStorage.loadCollage(collageId, loadCounter);
                    }
                }
                // Check null
                if (this.collageData == null) {
                    // Loading failed, so there is no model to edit.
                    finish();
                    return;
                }
                // A fresh load starts clean; a restore takes its flag from the bundle below.
                this.collageData.setDirty(false);
                // On restore data
                if (isRestore) {
                    // Set dirty
                    boolean updated = savedInstanceState.getBoolean("key_is_data_updated", false);
                    // The restored dirty flag replaces the false set just above, so unsaved
                    // changes from before recreation still trigger the save prompt.
                    this.collageData.setDirty(updated);

                    // Save touch id
                    this.targetObjectId = savedInstanceState.getLong("key_target_object_id", 0);
                    // Restore delete item
                    long[] deleteItems = savedInstanceState.getLongArray("key_delete_items");
                    // Ids that onSaveInstanceState recorded from the model's removed objects. Each
                    // id is wrapped in an id-only object and passed to removeObject, which
                    // reapplies the deletions made before recreation.
                    if (deleteItems != null && deleteItems.length > 0) {
                        for (int i = 0; i < deleteItems.length; i++) {
                            // Copy to CollageObject stub
                            CollageObject object = CollageObject.newEmptyObject(deleteItems[i]);
                            // Remove object
                            this.collageData.removeObject(object);
                        }
                    }
                    // Restore running
                    this.runningTimeMsec = savedInstanceState.getLong("key_running_time_msec", 0);
                }
                // Show error message
                if (this.loadCounter.errors > 0 || this.loadCounter.outOfMemory > 0) {
                    // Out-of-memory takes precedence in the message: for example, 2 errors and 1
                    // out-of-memory still show the out_of_memory text.
                    String error = CameranCollage.getAppContext().getString(loadCounter.outOfMemory > 0 ? R.string.out_of_memory : R.string.error);
                    Toast.makeText(
                            CameranCollage.getAppContext(),
                            CameranCollage.getAppContext().getString(R.string.load_collage_failed,
                                    error), Toast.LENGTH_SHORT).show();
                }
                // Cleared so that the counts from this load do not mix with the first batch of
                // added photos.
                loadCounter.reset();
                // Get brand
                this.collageBrand = this
                        .brandManager.getBrandByKey(this.collageData.getCollageData().getName());
                // The brand is looked up by the collage's stored name. Later code uses
                // collageBrand without a null check, so a missing brand finishes the activity
                // here.
                if (this.collageBrand == null) {
                    finish();
                    return;
                }
                // Square or rect
                isSquare = this.collageData.getCanvasWidth() == this.collageData.getCanvasHeight();
                // A stored canvas with equal width and height stays 640 by 640; any other stored
                // size is set to 640 by 960 by applyCanvasSize.
                applyCanvasSize(isSquare);

                // Add history
                for (CollageObject object : this.collageData.getObjects()) {
                    object.setHistory(this.actionHistory);
                }

                // Load collage data
                this.canvas.setCollageData(this.collageData);

                // Check collage version
                initCollageSetup();
                break;
            // Any other flag value is not handled and closes the screen.
            default:
                finish();
                return;
        }

        // Brand name
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("collage_brand_name", this.collageBrand.getKeyStr());

        // Material manager
        this.materialManager = new BrandAssetDao();
        // Get material
        if (this.collageBrand.isAvailable()) {
            // The brand's asset list is built only when the brand reports itself as available.
            this.collageBrand.buildAssetList();
        }

        // Show tutrial image
        if (!TutorialManager.isMenuButtonShown() && startType == 0 && isNewCollage) {
            // The menu-button tutorial is shown once, for a brand-new collage started with
            // startType 0.
            TutorialManager.showMenuButton(this);
        }

        // Brand material download
        BrandLoadingFragment.dismiss(getSupportFragmentManager());
        // Material is downloaded only for a plain launch of an existing collage whose brand still
        // has files not downloaded. downloadPending then blocks back presses until
        // onLoadingComplete, onLoadingFailure or onLoadingCancel clears it.
        if (!isRestore && startType == 0 && !isNewCollage
                && this.materialManager.hasNotDownloaded(this.collageBrand.getKeyStr())) {
            BrandLoadingFragment brandLoadingFragment = BrandLoadingFragment.newInstance(
                    this.collageBrand.getKeyStr(), this);
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_overlay, brandLoadingFragment, BrandLoadingFragment.TAG).commit();
            this.downloadPending = true;
        }
        else if (startType == 1) {
            // startType 1 adds the photos passed in the intent, each as its own AddPhotoTask. The
            // loop stops at 50 pending loads, so a 60-URI list starts 50 tasks, and it also stops
            // at the first failed storage check.
            ArrayList<Uri> extras = intent.getParcelableArrayListExtra("photo_uris");
            if (extras != null && extras.size() > 0) {
                loadCounter.reset();

                // Add photos
                for (Uri uri : extras) {
                    if (hasFreeStorage()) {
                        // Up to 50 images
                        if (this.loadCounter.pending >= 50) {
                            break;
                        }
                        // Increment counter
                        this.loadCounter.pending++;
                        // Execute load
                        new AddPhotoTask(this, FileUtils.getPathFromUri(uri)).start();
                    }
                    else {
                        break;
                    }
                }
            }
        }
    }

    /*
     * Init collage
     */
    private void initCollageSetup() {
        // Old collage with label text?
        if (this.collageData.getCollageData().getKind() < 21 &&
                this.collageData.hasLabelText() == true) {
            // Dialog
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.dialog_message_text_new_line)
                    .setPositiveButton(R.string.ok, null)
                    .setCancelable(false)
                    .create();
            // The notice has no button listener and cannot be cancelled, so only OK closes it.
            // Because kind is then overwritten with the current app version code, the check below
            // 21 reflects the version stored with this collage.
            dialog.show();
        }

        // Set app version code
        this.collageData.getCollageData().setKind(AppUtils.getAppVersionCode(CameranCollage.getAppContext().getPackageName()));
    }

    /*
     * Resolve source path
     */
    private static String resolveSourcePath(long collageId, long objectId, String srcPath) {
        // Is network image?
        if (srcPath.startsWith("http")) {
            // A remote source is downloaded into the collage directory as <objectId>.src, so the
            // object refers to a local file. A failed download returns null.
            File outputFile = new File(
                    CollageStore.getCollageDirPath(collageId),
                    objectId + ".src");
            if (Downloader.downloadFile(srcPath, outputFile) == false) {
                Logger.logDebug(TAG, "download failed : " + srcPath);
                return null;
            }
            else {
                return outputFile.getAbsolutePath();
            }
        }
        else if (srcPath.equals(StorageUtils.getTempPath())) {
            // The shared temp file is copied into the collage directory under the object's id and
            // then deleted, so later use of the temp path does not touch this photo's source.
            File oldFile = new File(srcPath);
            File newFile = new File(CollageStore.getCollageDirPath(collageId), objectId + ".src");

            // Copy file
            FileUtils.copyFile(oldFile, newFile);
            oldFile.delete();
            // Success is judged by whether the target file exists, because the copy call's result
            // is not used; the temp file has been deleted either way.
            if (newFile.exists() == false) {
                Logger.logDebug(TAG, "copy failed : " + srcPath);
                return null;
            }
            else {
                return newFile.getAbsolutePath();
            }
        }
        // Any other path is returned unchanged and used where it is.
        return srcPath;
    }

    /*
     * キャンバスの初期化
     */
    private void applyCanvasSize(boolean isSquare) {
        // The width is always 640; the height is 640 for a square canvas and 960 otherwise. Both
        // the view and the model are updated, so rendering and the saved entity use the same size.
        int width = 640;
        int height = isSquare ? 640 : 960;
        this.canvas.setCanvasSize(width, height);
        this.canvas.invalidate();
        this.collageData.setCanvasWidth(width);
        this.collageData.setCanvasHeight(height);
    }

    /*
     * 変更されている？
     */
    private boolean hasUnsavedChanges() {
        // True if either flag is set: changes tracked by the model itself, or layout, frame, touch
        // and canvas size changes recorded only in the activity's dirty flag.
        return this.collageData.isDirty() || this.dirty;
    }

    /*
     * アニメーション Header Out
     */
    private void slideHeaderOut() {
        // Used when edit or trim mode opens and just before the screen closes; slideHeaderIn plays
        // the reverse when a mode ends.
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_out);
        this.headerLayout.startAnimation(anim);
    }

    /*
     * アニメーション Header In
     */
    private void slideHeaderIn() {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_in);
        this.headerLayout.startAnimation(anim);
    }

    /*
     * オーバーレイを閉じる
     */
    private boolean dismissOverlay() {
        // Removes whatever fragment sits in the overlay container. A text editor first closes its
        // dialog and drops an untouched new label. Returns true only when this call committed a
        // removal; false means the container was empty or its fragment was already being removed,
        // which onBackPressed treats as nothing left to close.
        Fragment fragments;
        boolean removed = false;
        fragments = getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
        if (fragments != null) {
            // Check text object
            if (fragments instanceof TextEditFragment) {
                ((TextEditFragment) fragments).dismissTextDialog();
                removeEmptyLabel();
            }
            // A fragment that is already being removed is not removed a second time, but
            // overlayOpen is still cleared.
            if (fragments.isRemoving() == false) {
                removed = true;
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(fragments)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                        .commitAllowingStateLoss();
            }
            this.overlayOpen = false;
        }
        return removed;
    }

    /**
     * A label whose text is empty and whose label id is -1 is deleted from the model, and its
     * editor is closed; this covers a text added by onAddTextClick and never filled in. Called
     * when the overlay is dismissed and before saving.
     */
    private void removeEmptyLabel() {
        if (this.selectedText != null && this.selectedText instanceof LabelTextObject) {
            LabelTextObject temp = (LabelTextObject) this.selectedText;
            if (TextUtils.isEmpty(temp.getText()) && temp.getLabelId() == -1) {
                this.collageData.removeObject(temp);
                this.selectedText = null;

                // Close fragment
                Fragment fragments = getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
                if (fragments != null && fragments instanceof TextEditFragment) {
                    // Close text dialog and fragment
                    ((TextEditFragment) fragments).dismissTextDialog();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .remove(fragments)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    /*
     * Undo
     */
    private void undo() {
        // busy makes undo do nothing while a save, a discard or another undo is running. The flag
        // is set below and cleared on every path through the method.
        if (this.busy) {
            return;
        }

        // Lock
        this.busy = true;
        // Nothing to undo
        if (this.actionHistory.count() == 0) {
            this.busy = false;
            return;
        }
        // Undo processing
        final CollageAction action = this.actionHistory.pop();
        switch (action.getActionType()) {
            // Undoing an add removes the object and passes its position to the canvas's
            // addTouchPoint, as onObjectDelete does.
            case PUT:
                // Delete put item
                CollageObject object = this.collageData.findById(action.getTargetCollageObjectId());
                if (object != null) {
                    this.collageData.removeObject(object);
                    this.canvas.addTouchPoint(object.getX(), object.getY());
                    this.canvas.invalidate();
                }
                break;
            // Reverses a stub-to-photo replacement made in onFilterReady: the stub saved in the
            // action goes back in place of the photo and receives the history again.
            case SELECT_PHOTO:
                // Restore photostub
                object = this.collageData.findById(action.getTargetCollageObjectId());
                PhotoObject photo = null;
                if (object instanceof PhotoObject) {
                    photo = (PhotoObject) object;
                }
                else {
                    break;
                }
                // Replace stub
                PhotoStubObject stub = action.getPhotoStubObject();
                stub.setHistory(this.actionHistory);
                this.collageData.replaceObject(stub, photo);
                break;
            // Brings back a deleted object through takeRemovedById, with the position, scale and
            // rotation stored in the action. A photo's image is saved again.
            case REMOVE:
                // Restore previous photo object
                object = this.collageData.takeRemovedById(action.getTargetCollageObjectId());
                if (object != null) {
                    object.setPos(action.getX(), action.getY());
                    object.setScale(action.getScaleX(), action.getScaleY());
                    object.setRotation(action.getRotation());
                    object.setHistory(this.actionHistory);
                    this.collageData.addObject(object);
                    // Save
                    if (object instanceof PhotoObject) {
                        this.collageStorage.savePhotoObjectImage((PhotoObject) object);
                    }
                    // Invalidate
                    this.canvas.invalidate();
                }
                break;
            // Restores position, scale and rotation. Template photos are skipped, so a MODIFY
            // entry for a template slot changes nothing.
            case MODIFY:
                // Get photo
                object = this.collageData.findById(action.getTargetCollageObjectId());
                if (object != null) {
                    if (object instanceof PhotoObject) {
                        if (((PhotoObject) object).isTemplate()) {
                            break;
                        }
                    }
                    object.setPos(action.getX(), action.getY());
                    object.setScale(action.getScaleX(), action.getScaleY());
                    object.setRotation(action.getRotation());
                    this.canvas.invalidate();
                }
                break;
            // Returns a photo to its state before a trim: the pre-trim bitmap saved with the
            // action replaces the current one, the trim filter is rebuilt from the trim id, and
            // the geometry is restored. If the photo or the saved image is missing, nothing
            // changes; failures after that point stop with the bitmap already replaced.
            case TRIM:
                // Get photo
                object = this.collageData.findById(action.getTargetCollageObjectId());
                photo = null;
                if (object == null) {
                    break;
                }
                else if (object instanceof PhotoObject) {
                    photo = (PhotoObject) object;
                }
                else {
                    break;
                }
                // Load bitmap
                Bitmap src = BitmapUtils.decodeFile(action.getFilteredImagePath(), null, null);
                if (src == null) {
                    break;
                }

                // Set origin to undo
                photo.setBitmap(src);
                // Restore trim filter
                Bitmap mask = null;
                // Just move?
                if (action.getTrimId() == -2) {
                    // Trim id -2 rebuilds the filter from the stored path parameters, sized to the
                    // photo's current display image; ids -1 and 0 just remove the trim filter.
                    Bitmap image = photo.getDisplaySrcImage(null);
                    if (image == null) {
                        break;
                    }
                    TrimFilter filter = new TrimFilter(TrimPath.fromParam(action.getTrimParam()),
                            image.getWidth(), image.getHeight());
                    photo.removeTrimFilter();
                    photo.addFilter(filter);
                }
                else if (action.getTrimId() == -1 || action.getTrimId() == 0) {
                    // Remove trim filter
                    photo.removeTrimFilter();
                }
                else {
                    // Regular trim
                    TrimFilter filter = null;
                    // Any other id rebuilds a mask. Id -3 asks for a template mask sized by the
                    // filter's ratio; every other id gets its shape mask. A picker object draws
                    // the mask at the saved position, scale and rotation into a bitmap of the
                    // photo's display size, and that bitmap becomes the filter's mask.
                    String imageName = TrimImages.getTrimImageName(action.getTrimId());
                    filter = new TrimFilter(null, action.getTrimId(), imageName, action.getTrimParam());
                    TrimObject picker = null;
                    if (action.getTrimId() == -3) {
                        // Create template trim auto generate
                        mask = TrimImages.getTemplateTrimMaskImage(filter.getRatio());
                        if (mask != null) {
                            picker = TrimObject.createTrimObject(filter.getX(), filter.getY(), mask.getWidth(), mask.getHeight(), mask);
                        }
                    }
                    else {
                        // Create common trim
                        mask = TrimImages.getTrimMaskImage(action.getTrimId());
                        if (mask != null) {
                            picker = TrimObject.createTrimObject(filter.getX(), filter.getY(), mask);
                        }
                    }
                    // Restore filter
                    if (picker != null) {
                        picker.setScale(filter.getScaleX(), filter.getScaleY());
                        picker.setRotation(filter.getRotation());

                        Bitmap image = photo.getDisplaySrcImage(null);
                        if (image == null) {
                            break;
                        }
                        Bitmap dest = BitmapUtils.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888, null);
                        if (dest == null) {
                            break;
                        }
                        picker.drawTrimImage(new Canvas(dest));
                        filter.setMaskImage(dest);
                        // The picker is needed only to draw the mask, so it is disposed once the
                        // mask bitmap has been set on the filter.
                        picker.dispose();
                        photo.removeTrimFilter();
                        photo.addFilter(filter);
                    }
                }
                // Restore position
                photo.setPos(action.getX(), action.getY());
                photo.setScale(action.getScaleX(), action.getScaleY());
                photo.setRotation(action.getRotation());
                photo.setCenterPos(action.getCenterX(), action.getCenterY());
                photo.setOffset(action.getOffsetX(), action.getOffsetY());
                photo.setSize(action.getWidth(), action.getHeight());

                // Save
                this.collageStorage.savePhotoObjectImage(photo);

                // Invalidate
                this.canvas.invalidate();
                break;
            // Swaps the frame filter back to the one stored in the action, then regenerates and
            // saves the photo image.
            case FILTER_FRAME:
                // Get photo
                object = this.collageData.findById(action.getTargetCollageObjectId());
                photo = null;
                if (object instanceof PhotoObject) {
                    photo = (PhotoObject) object;
                }
                else {
                    break;
                }
                // Remove frame filter
                photo.removeFrameFilter();
                // Restore frame filter
                photo.addFilter(action.getFilter());
                // Update
                photo.updateImage();
                // Save
                this.collageStorage.savePhotoObjectImage(photo);
                // Invalidate
                this.canvas.invalidate();
                break;
            // Same as the frame case, but for the image (color) filter.
            case FILTER_IMAGE:
                object = this.collageData.findById(action.getTargetCollageObjectId());
                photo = null;
                if (object instanceof PhotoObject) {
                    photo = (PhotoObject) object;
                }
                else {
                    break;
                }
                // Remove filter image
                photo.removeImageFilter();
                // Filter Image
                photo.addFilter(action.getFilter());
                // Update
                photo.updateImage();
                // Save
                this.collageStorage.savePhotoObjectImage(photo);
                // Invalidate
                this.canvas.invalidate();
                break;
            case FLIP:
                // Get photo
                object = this.collageData.findById(action.getTargetCollageObjectId());
                if (object != null) {
                    object.setIsFlip(action.isFlip());
                    this.canvas.invalidate();
                }
                break;
            case HORIZONTAL_ROTATE:
                object = this.collageData.findById(action.getTargetCollageObjectId());
                if (object != null) {
                    object.setRotation(action.getRotation());
                    this.canvas.invalidate();
                }
                break;
            // Restores the text and its alignment; objects under that id that are not text are
            // ignored.
            case EDIT_TEXT:
                // Get text object
                object = this.collageData.findById(action.getTargetCollageObjectId());
                if (object instanceof BaseTextObject) {
                    // Restore text
                    ((BaseTextObject) object).setText(action.getText(), action.getTextAlign());
                    // Invalidate
                    this.canvas.invalidate();
                }
                break;
            case FONT:
                object = this.collageData.findById(action.getTargetCollageObjectId());
                if (object instanceof BaseTextObject) {
                    ((BaseTextObject) object).setTypeface(action.getFontId(), action.getTypeface(), action.getFontName());
                    this.canvas.invalidate();
                }
                break;
            case TEXT_COLOR:
                object = this.collageData.findById(action.getTargetCollageObjectId());
                if (object instanceof BaseTextObject) {
                    ((BaseTextObject) object).setTextColor(action.getTextColorId(), action.getTextColor());
                    this.canvas.invalidate();
                }
                break;
            // The current label bitmap is released before the stored label id, asset name and
            // bitmap are applied again.
            case LABEL:
                object = this.collageData.findById(action.getTargetCollageObjectId());
                if (object instanceof LabelTextObject) {
                    LabelTextObject temp = (LabelTextObject) object;
                    temp.releaseBitmap();
                    temp.setLable(action.getLabelId(), action.getLabelAssetName(), action.getLabelBitmap());
                    this.canvas.invalidate();
                }
                break;
            // The previous background stored in the action is inserted again with a fresh item id
            // from storage. A null stored background means there was none, so the background is
            // cleared.
            case BACKGROUND:
                // Restore bg
                BgObject bg = action.getBgObject();
                if (bg != null) {
                    // Add to databaase
                    long id = this.collageStorage.insertCollageItem(
                            this.collageData.getCollageId(), 8);
                    bg.setId(id);
                    // Set background
                    this.collageData.setBackground(bg);
                    this.canvas.invalidate();
                }
                else {
                    // There was no background before this step
                    this.collageData.setBackground(null);
                    this.canvas.invalidate();
                }
                break;
            // Undoing the first layout choice drops the layout entirely: its photo and temp lists
            // are cleared, the model's layout is set to null, and the objects are re-sorted.
            case FIRST_LAYOUT:
                LayoutInfo layoutInfo = this.collageData.getLayoutInfo();
                if (layoutInfo != null) {
                    layoutInfo.clearPhotoObject();
                    layoutInfo.clearTempPhotoObject();
                    this.collageData.setLayoutInfo(null);
                    this.collageData.sortObjects();
                    this.canvas.invalidate();
                    this.busy = false;
                }
                break;
            // Reapplies the previous layout id: temp photos are written back if they changed,
            // empty slots are cleared, positions are recomputed, and any template is removed, as
            // onLayoutSelected does when a layout is applied.
            case LAYOUT:
                // Restore layout
                String layoutId = action.getLayoutId();
                layoutInfo = this.collageData.getLayoutInfo();
                if (layoutInfo == null) {
                    layoutInfo = new LayoutInfo();
                    this.collageData.setLayoutInfo(layoutInfo);
                }
                layoutInfo.setLayoutId(layoutId);
                // Update photo from temp photo
                if (layoutInfo.isPhotoObjectsChanged()) {
                    layoutInfo.updatePhotoOjbectsFromTempObjects();
                }
                layoutInfo.clearNullPosition();
                layoutInfo.nextPosition(true);
                if (this.collageData.getTemplate() != null) {
                    this.collageData.removeTemplateObjects();
                }
                this.collageData.sortObjects();
                this.canvas.invalidate();
                this.dirty = true;
                break;
            // Reverses onSquareChanged. The layout is reapplied as in LAYOUT, using a null id when
            // no layout action had been pushed before the size change. The stored background comes
            // back if one was saved, and the canvas returns to the stored width and height.
            case CANVAS_SIZE:
                // Restore layout
                layoutId = action.getLayoutId();
                layoutInfo = this.collageData.getLayoutInfo();
                if (layoutInfo == null) {
                    layoutInfo = new LayoutInfo();
                    this.collageData.setLayoutInfo(layoutInfo);
                }
                layoutInfo.setLayoutId(layoutId);
                // Update photo from temp photo
                if (layoutInfo.isPhotoObjectsChanged()) {
                    layoutInfo.updatePhotoOjbectsFromTempObjects();
                }
                layoutInfo.clearNullPosition();
                layoutInfo.nextPosition(true);
                if (this.collageData.getTemplate() != null) {
                    this.collageData.removeTemplateObjects();
                }
                this.collageData.sortObjects();

                this.dirty = true;
                // キャンバスの準備

                // Width and height
                int width = action.getCanvasWidth();
                int height = action.getCanvasHeight();
                // Bg
                if (action.getBgObject() != null) {
                    this.collageData.setBackground(action.getBgObject());
                }

                this.canvas.setCanvasSize(width, height);
                this.canvas.invalidate();
                this.collageData.setCanvasWidth(width);
                this.collageData.setCanvasHeight(height);
                break;
        }
        this.busy = false;
    }

    /*
     * HasEnoughDeviceStorage
     */
    private boolean hasFreeStorage() {
        // New content is refused when DeviceUtils.getAvailableMemory reports less than 1024 * 1024
        // (1,048,576). The toast is shown here, so callers only have to stop.
        if (DeviceUtils.getAvailableMemory() < (1024 * 1024)) {
            DeviceUtils.showToast(this.getApplicationContext(), R.string.coudnt_add_item);
            return false;
        }
        return true;
    }

    /*
     * mMaterialDownloadFailed
     */
    private void showMaterialDownloadFailed() {
        // Flags
        this.downloadPending = false;
        // downloadPending is cleared first, so back presses are accepted again either way. When
        // the activity is not resumed, the dialog is deferred through showDownloadFailed, and
        // onResumeFragments both shows it and removes the loading fragment.
        if (this.resumed) {
            // Close loading fragment
            dismissOverlay();
            // Show dialog
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dialog_message_material_downlaod_failed, this.collageBrand.getName()))
                    .setPositiveButton(R.string.ok, null)
                    .create();
            dialog.show();
        }
        else {
            // Mark
            this.showDownloadFailed = true;
        }
    }

    //
    // --------------------------------------------------------------------
    /*
     * Fragment lifecycle
     */
    //
    // --------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup happens in init, which may finish the activity and return early.
        super.onCreate(savedInstanceState);
        // Init
        init(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // resumed gates the download callbacks; resumeTimeMillis, set below, starts the span that
        // onPause or the save button adds to runningTimeMsec.
        this.resumed = true;
        super.onResume();
        // Load photo sources
        PhotoSourceLoader.getInstance().loadSourcesAsync();
        // Count up
        this.resumeTimeMillis = System.currentTimeMillis();
    }

    @Override
    protected void onResumeFragments() {
        // Catches up on UI work deferred while paused: the loading fragment of a download that has
        // finished or failed is removed, and a deferred failure dialog is shown once and its flag
        // cleared.
        super.onResumeFragments();
        // UI操作
        Fragment fragment;
        // Remove loading fragment
        if (this.downloadPending == false) {
            fragment = getSupportFragmentManager().findFragmentByTag(BrandLoadingFragment.TAG);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
        // Show download failed dialog
        if (this.showDownloadFailed) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dialog_message_material_downlaod_failed, this.collageBrand.getName()))
                    .setPositiveButton(R.string.ok, null)
                    .create();
            dialog.show();
            this.showDownloadFailed = false;
        }
    }

    @Override
    protected void onPause() {
        // Adds the foreground span since the last mark; for example, resuming at 10,000 ms and
        // pausing at 25,000 ms adds 15,000.
        this.resumed = false;
        super.onPause();
        // Count up
        long current = System.currentTimeMillis();
        this.runningTimeMsec += current - this.resumeTimeMillis;
        this.resumeTimeMillis = current;
    }

    @Override
    protected void onDestroy() {
        // The model's trash bitmaps are released and the model dropped. The completion methods of
        // still-running load and save tasks check collageData for null before using it.
        super.onDestroy();
        if (this.collageData != null) {
            this.collageData.releaseTrashBitmaps();
        }
        this.collageData = null;
        ClickGuard.release(findViewById(R.id.activity_root));
        System.gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The collage is first written to storage synchronously. Only if that succeeds are its id
        // and the extra state stored, so a failed write leaves no id, and init then follows the
        // launch intent again.
        super.onSaveInstanceState(outState);
        if (this.collageData != null && this.collageStorage != null) {
            // データがまだ存在するので保存
            CollageStore.PhotoIdsHolder photoHold = new CollageStore.PhotoIdsHolder();
            // セーブ
            if (this.collageStorage.saveCollageWithHolder(this.collageData, photoHold)) {
                // key id
                outState.putLong("key_collage_id", this.collageData.getCollageId());
                // Save dirty flag
                outState.putBoolean("key_is_data_updated", this.collageData.isDirty());
                outState.putLong("key_target_object_id", this.targetObjectId);
                // Keep delete items
                List<CollageObject> removed = this.collageData.getRemovedObjects();
                // Removed objects are recorded by id only; init wraps each id in an empty object
                // and removes it again after reloading.
                if (removed != null && removed.size() > 0) {
                    int size = removed.size();
                    long[] deleteItems = new long[removed.size()];
                    for (int i = 0; i < size; i++) {
                        CollageObject temp = removed.get(i);
                        deleteItems[i] = temp.getId();
                    }
                    // Add delete info to bundle
                    outState.putLongArray("key_delete_items", deleteItems);
                }
                // Keep entity
                CollageData entity = this.collageData.getCollageData();
                // The entity carries what init's restore path rebuilds from: the template photo
                // ids gathered by the save, the current canvas size, and the layout's frame ratio
                // and id.
                if (entity != null) {
                    entity.setTemplateIds(photoHold.photoIds);
                    entity.setCanvasWidth(this.canvas.getCanvasWidth());
                    entity.setCanvasHeight(this.canvas.getCanvasHeight());
                    // レイアウトとトリム
                    LayoutInfo info = this.collageData.getLayoutInfo();
                    if (info != null) {
                        entity.setRatio(info.getFrameWidthRatio());
                        entity.setPath(info.getLayoutId());
                    }
                    TemplateObject template = this.collageData.getTemplate();
                    if (template != null) {
                        // The template id goes where findCollageEntity puts the stored templateId.
                        entity.setModifiedTime(template.getTemplateId());
                    }
                }
                // The entity is stored even when it is null; init then loads with a null entity.
                outState.putSerializable("key_collage_entity", entity);
                // Keep running
                outState.putLong("key_running_time_msec", this.runningTimeMsec);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing extra happens here: restoration is done in init from the bundle passed to
        // onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    //
    // --------------------------------------------------------------------
    /*
     * Common callback
     */
    //
    // --------------------------------------------------------------------

    /*
     * ダイアログ選択コールバック POSITIVE
     */
    @Override
    public void onPositiveClick(int tag) {
        // Tag 10 is the save prompt shown by onBackPressed. Yes saves without sharing, so
        // onSaveDone sets the result and closes the screen through the canvas pending callback.
        switch (tag) {
            case 10:
                if (this.busy) {
                    return;
                }
                System.gc();
                new SaveCollageTask(this, false).start();
                // GA
                AnalyticsTracker.sendEvent("canvas", "cancel", "cancel:yes", null);
                break;
        }
    }

    /*
     * ダイアログ選択コールバック NEGATIVE
     */
    @Override
    public void onNegativeClick(int tag) {
        // No discards the collage: one still marked new is deleted entirely, otherwise only its
        // draft items are removed.
        switch (tag) {
            case 10:
                if (this.busy) {
                    return;
                }
                new DiscardCollageTask(this, this.isNewCollage).start();
                // GA
                AnalyticsTracker.sendEvent("canvas", "cancel", "cancel:no", null);
                break;
        }
    }

    /*
     * 画像ロード完了コールバック
     */
    @Override
    public void onLoadingComplete() {
        // Mark download finished
        this.downloadPending = false;
        // When paused, the BrandLoadingFragment stays until onResumeFragments, which removes it
        // because downloadPending is now false.
        if (this.resumed) {
            // UI操作
            dismissOverlay();
        }
    }

    /*
     * 画像ロード失敗コールバック
     */
    @Override
    public void onLoadingFailure() {
        // A failure and a cancellation take the same path: the flag is cleared and the failure
        // dialog is shown now or after resume.
        showMaterialDownloadFailed();
    }

    /*
     * 画像ロードキャンセルコールバック
     */
    @Override
    public void onLoadingCancel() {
        showMaterialDownloadFailed();
    }

    /*
     * キャンバスの終了コールバック
     */
    @Override
    public void onComplete() {
        // Called by the canvas after startPendingCallback from save, discard or the return from
        // sharing; this is the normal way out of the screen.
        finish();
        System.gc();
    }

    /*
     * サイズ保持
     */
    @Override
    public void onSquareChanged(boolean isSquare) {
        // Records the canvas size, background and, only when history already holds a layout
        // action, the layout id from before the change, so undo's CANVAS_SIZE case can restore
        // them. It then clears the template and background, resets the layout and resizes. For
        // example, switching a square collage to the other shape records 640 by 640 and resizes to
        // 640 by 960.
        this.actionHistory.push(CollageAction.createCanvasSizeAction(
                this.collageData.getCanvasWidth(),
                this.collageData.getCanvasHeight(),
                this.collageData.getBackground(),
                this.actionHistory.hasLayoutHistory() ? this.collageData.getLayoutInfo().getLayoutId() : null));

        // Template exist?
        if (this.collageData.getTemplate() != null) {
            // Remove bg and stub
            this.collageData.removeTemplateObjects();
        }
        // Remove bg and layout
        if (this.collageData.getBackground() != null) {
            this.collageData.setBackground(null);
        }

        // Layout exist?
        LayoutInfo layoutInfo = this.collageData.getLayoutInfo();
        if (layoutInfo != null) {
            // An empty layout id means no layout. Photos are taken back from the temp list if it
            // changed, empty slots are cleared, and positions are recomputed.
            layoutInfo.setLayoutId("");
            // Update photo from temp photo
            if (layoutInfo.isPhotoObjectsChanged()) {
                layoutInfo.updatePhotoOjbectsFromTempObjects();
            }
            layoutInfo.clearNullPosition();
            layoutInfo.nextPosition(true);
        }

        // The size change alone does not mark the model, so the activity flag records it for the
        // save prompt.
        this.dirty = true;
        // キャンバスの準備
        applyCanvasSize(isSquare);
        // GA
        AnalyticsTracker
                .sendEvent("canvas", isSquare ? "push_square" : "push_rect", "layout", null);
    }

    //
    // --------------------------------------------------------------------
    /*
     * Header callback
     */
    //
    // --------------------------------------------------------------------

    /*
     * 処理押す
     */
    @Override
    public void onClick(View v) {
        // Check multi event protection
        if (ClickGuard.canClick() == false) {
            // Clicks rejected by ClickGuard are dropped before any button is handled.
            return;
        }
        switch (v.getId()) {
            // Unreachable while init keeps this button hidden; if shown, it behaves like the back
            // key.
            case R.id.btn_edit_close:
                // "戻る"と同じ
                onBackPressed();
                break;
            // Saving is refused while a finger is on the canvas, when there is no user object,
            // while loads are pending, or while busy. An untouched new label is removed before the
            // emptiness check, so it does not count as content.
            case R.id.btn_edit_save:
                // コラージュの保存
                if (this.canvas.hasPressedPointer()) {
                    return;
                }
                // Remove empty label
                removeEmptyLabel();

                // In case nothing, do nothing
                if (this.collageData.hasUserObjects() == false) {
                    return;
                }
                // Is loading or save doing?
                if (this.loadCounter.pending > 0 || this.busy) {
                    return;
                }
                // Activate new user flag
                if (AppUtils.isUpgradeNeeded()) {
                    // The new-user flag is written only on builds where AppUtils reports an
                    // upgrade is needed, and only if it is not already 1.
                    if (AppSettings.getInstance().getNewUserActivated() != 1) {
                        AppSettings.getInstance().setNewUserActivated(1);
                    }
                }
                // Show dialog and save(After)
                System.gc();
                // Saves and then opens ShareActivity, because shareAfterSave is true.
                new SaveCollageTask(this, true).start();
                // Count up
                long current = System.currentTimeMillis();
                // Time up to this press is added before it is sent with the analytics event, so
                // the value includes the current session.
                this.runningTimeMsec += current - this.resumeTimeMillis;
                this.resumeTimeMillis = current;
                // GA
                AnalyticsTracker
                        .sendEvent("canvas", "push_save", this.collageBrand
                                .getKeyStr(), this.runningTimeMsec);
                break;
            case R.id.btn_undo:
                undo();
                break;
        }
    }

    /*
     * EditClosed
     */
    @Override
    public void onEditClosed() {
        // Safety
        if (this.editMode == false) {
            // Ignored when no edit is active. Otherwise the original photo, disabled while the
            // fragment edited its copy, is enabled and selected again, without applying anything
            // from the copy.
            return;
        }
        if (this.selectedPhoto != null) {
            // Animation
            slideHeaderIn();
            // Edit mode off
            this.editMode = false;
            // Deselect All
            this.collageData.deselectAll();
            // Set enable
            this.selectedPhoto.setEnable(true);
            this.selectedPhoto.setSelected(true);
            // Invalidate
            this.canvas.invalidate();
            // Dismiss overlay
            dismissOverlay();
        }
    }

    /*
     * EditFinished
     */
    @Override
    public void onEditFinished() {
        // Invalidate
        this.canvas.invalidate();
    }

    /*
     * TrimClosed
     */
    @Override
    public void onTrimEditFinished() {
        // Safety
        if (this.trimMode == false) {
            // Closing trim without applying it. pendingTrim is dropped, so a template stub waiting
            // to be replaced stays on the canvas; the selected photo is enabled and selected
            // again, and its template-v2 mark is cleared.
            return;
        }
        // Animation
        slideHeaderIn();
        // Trim mode off
        this.trimMode = false;
        // Clear pending trim
        this.pendingTrim = null;
        if (this.selectedPhoto != null) {
            // Deselect All
            this.collageData.deselectAll();
            // Set enable
            this.selectedPhoto.setEnable(true);
            this.selectedPhoto.setSelected(true);
            this.selectedPhoto.setTemplateV2(false);
        }
        // Invalidate
        this.canvas.invalidate();
        // Dismiss overlay
        dismissOverlay();
    }

    /*
     * AddPhotoClick
     */
    @Override
    public void onAddPhotoClick() {
        // Space enough?
        if (hasFreeStorage()) {
            // Show photo picker
            Intent intent = new Intent(CollageEditActivity.this, PhotoPickerActivity.class);
            // The picker result comes back to onActivityResult under request code 1, where mode 2
            // adds each returned URI as a free photo.
            intent.putExtra("pickmode", 2);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            // GA
            AnalyticsTracker.sendEvent("canvas", "push_menu_photo", "", null);
        }
    }

    /*
     * onAddTextClick
     */
    @Override
    public void onAddTextClick() {
        // Collapse
        if (this.footerMenuFragment.isMenuShown()) {
            // The footer menu is collapsed first, so the overlay does not open under an expanded
            // menu.
            this.footerMenuFragment.collapseMenu(false);
        }
        // Space enough?
        if (hasFreeStorage() && this.overlayOpen == false) {
            // Show fragment
            this.overlayOpen = true;
            // Get id
            long id = this.collageStorage.insertCollageItem(this.collageData.getCollageId(), 11);
            // Put text
            LabelTextObject object = LabelTextObject.newObject(320, 240, "", 0, -1L, "", null);
            // A storage row is inserted first so the label has an id. The label is placed at (320,
            // 240) and selected, then added with a PUT action so undo can remove it, and it
            // becomes selectedText for the editor. overlayOpen blocks a second text overlay until
            // dismissOverlay clears it.
            object.setId(id);
            object.setSelected(true);
            this.collageData.addObject(object);
            // Add history
            object.setHistory(this.actionHistory);
            // Add undo item
            CollageAction action = CollageAction.createPutAction(object);
            this.actionHistory.push(action);
            this.selectedText = object;
            TextEditFragment fragment = TextEditFragment.newInstance(this.collageBrand.getKeyStr());
            fragment.setTextObject(object);
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_overlay, fragment, TextEditFragment.TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
            // GA
            AnalyticsTracker.sendEvent("canvas", "push_menu_text", "", null);
        }
    }

    /*
     * AddStampClick
     */
    @Override
    public void onAddStampClick() {
        // Collapse
        if (this.footerMenuFragment.isMenuShown()) {
            // The stamp selector gets the brand id and the shared PageSelection helper; picks come
            // back through onStampPicked.
            this.footerMenuFragment.collapseMenu(false);
        }
        // Space enough?
        if (hasFreeStorage()) {
            // Set stamp fragment
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_overlay,
                            StampSelectorFragment.newInstance(this.collageBrand.getId(), this.canvasHelper), StampSelectorFragment.TAG)
                    .addToBackStack(StampSelectorFragment.TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
            // GA
            AnalyticsTracker.sendEvent("canvas", "push_menu_stamp", "", null);
        }
    }

    /*
     * AddBgClick
     */
    @Override
    public void onAddBgClick() {
        // Collapse
        if (this.footerMenuFragment.isMenuShown()) {
            this.footerMenuFragment.collapseMenu(false);
        }
        // Space enough?
        if (hasFreeStorage()) {
            // Is already exist?
            long defaultIndex = BgObject.BG_ID_NONE;
            // The selector opens with the current background id preselected, or BG_ID_NONE when
            // there is no background, and with the canvas shape; choices come back through
            // onBgSelected.
            BgObject bgObject = this.collageData.getBackground();
            if (bgObject != null) {
                defaultIndex = bgObject.getBgId();
            }
            // Set bg fragment
            BgSelectorFragment bgFragment = BgSelectorFragment.newInstance(
                    this.collageBrand.getId(), defaultIndex, this.canvas.isSquare());
            this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_overlay, bgFragment, BgSelectorFragment.TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commitAllowingStateLoss();
            // GA
            AnalyticsTracker.sendEvent("canvas", "push_menu_background", "", null);
        }
    }

    /*
     * onLayoutClick
     */
    @Override
    public void onLayoutClick() {
        // Collapse
        if (this.footerMenuFragment.isMenuShown()) {
            this.footerMenuFragment.collapseMenu(false);
        }
        // Space enough?
        if (hasFreeStorage()) {
            // Reset temp photo
            LayoutInfo layoutInfo = this.collageData.getLayoutInfo();
            // The layout's temp list is refilled with the current non-template photos before the
            // selector opens. The selector also receives their count, the current layout id, the
            // frame ratio and the canvas shape.
            if (layoutInfo == null) {
                layoutInfo = new LayoutInfo();
                this.collageData.setLayoutInfo(layoutInfo);
            }
            layoutInfo.clearTempPhotoObject();
            List<PhotoObject> photoObjects = this.collageData.getNonTemplatePhotos();

            // Add temp photos
            for (PhotoObject photoObject : photoObjects) {
                layoutInfo.addTempPhotoObject(photoObject);
            }

            // Set layout fragment
            LayoutSelectorFragment layoutFragment = LayoutSelectorFragment.newInstance(
                    layoutInfo.getLayoutId(), photoObjects.size(), layoutInfo.getFrameWidthRatio(), this.canvas.isSquare());
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_overlay, layoutFragment, LayoutSelectorFragment.TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commitAllowingStateLoss();

            // GA
            AnalyticsTracker.sendEvent("canvas", "push_menu_layout", "", null);
        }
    }

    /*
     * menu shpwn
     */
    @Override
    public void onMenuShowing() {
        // Close
        dismissOverlay();
        // Deselect All
        this.collageData.deselectAll();
        // Tutorial
        if (!TutorialManager.isMenuButtonShown()) {
            // Opening the menu counts as having seen the menu-button tutorial.
            TutorialManager.setMenuButtonShown(true);
        }
        // GA
        AnalyticsTracker.sendEvent("canvas", "push_menu", "", null);
    }

    /*
     * menu hidden
     */
    @Override
    public void onMenuHidden() {
    }

    //
    // --------------------------------------------------------------------
    /*
     * Pick image
     */
    //
    // --------------------------------------------------------------------

    /*
     * 画像選択
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment;
        // Every PhotoPickerActivity launch in this class uses request code 1; the returned
        // pickmode and use_mode choose the loader.
        if (requestCode == 1) {
            // Collapse
            this.footerMenuFragment.collapseMenu(false);
            // Success
            if (resultCode == RESULT_OK) {
                // option
                int mode = data.getIntExtra("pickmode", 0);
                String[] uris = data.getStringArrayExtra("picked_uris");
                switch (mode) {
                    // Multiple photos: each URI starts its own AddPhotoTask, counted in
                    // loadCounter.pending, until a storage check fails. No 50-photo limit is
                    // applied on this path.
                    case 2:
                        // 画像の追加が選択された
                        if (uris != null && uris.length > 0) {
                            // Reset counter
                            loadCounter.reset();

                            // Add photos
                            for (String uri : uris) {
                                if (hasFreeStorage()) {
                                    // Increment counter
                                    this.loadCounter.pending++;
                                    // Execute load
                                    new AddPhotoTask(this, uri).start();
                                }
                                else {
                                    break;
                                }
                            }
                        }
                        break;
                    // A single photo for one target. use_mode 0 runs LoadPhotoTask for the
                    // template slot chosen in onObjectTap, 1 loads a gallery background, and 2
                    // runs LoadPhotoTask to replace the stub chosen in onObjectTap and then opens
                    // trim. Each case resets the counter and counts one pending load.
                    case 1:
                        // 画像の選択
                        if (uris != null && uris.length == 1 && hasFreeStorage()) {
                            int useMode = data.getIntExtra("use_mode", 0);
                            switch (useMode) {
                                case 0:
                                    this.loadCounter.reset();
                                    // increment counter
                                    this.loadCounter.pending++;
                                    // run task
                                    new LoadPhotoTask(this, uris[0], false).start();
                                    break;
                                case 1:
                                    this.loadCounter.reset();
                                    // increment counter
                                    this.loadCounter.pending++;
                                    // run task
                                    new LoadBackgroundTask(this, uris[0]).start();
                                    break;
                                case 2:
                                    this.loadCounter.reset();
                                    // increment counter
                                    this.loadCounter.pending++;
                                    // run task
                                    new LoadPhotoTask(this, uris[0], true).start();
                                    break;
                            }
                        }
                        break;
                }
            }
            else {
                // When the picker is cancelled, an open background selector is re-synced to the
                // current background id, or to BG_ID_NONE when there is none.
                fragment = this.getSupportFragmentManager().findFragmentByTag(
                        BgSelectorFragment.TAG);
                if (fragment != null && fragment instanceof BgSelectorFragment) {
                    BgSelectorFragment selector = (BgSelectorFragment) fragment;
                    // Restore selection
                    BgObject bgObject = this.collageData.getBackground();
                    selector.selectBg(bgObject == null ? BgObject.BG_ID_NONE : bgObject.getBgId());
                }
            }
        }

        // Returned from share
        if (requestCode == 2 && resultCode == 2) {
            // Result code 2 from ShareActivity closes the editor the same way a save without
            // sharing does.
            this.canvas.startPendingCallback(this);
            slideHeaderOut();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // --------------------------------------------------------------------
    /*
     * Object canvas callback
     */
    //
    // --------------------------------------------------------------------

    /*
     * オブジェクトのタッチダウン
     */
    @Override
    public void onObjectTouchDown(CollageObject object) {
        // Collapse
        this.footerMenuFragment.collapseMenu(false);
        // While editing or trimming, touches do not change the selection; the menu is still
        // collapsed.
        if (this.editMode || this.trimMode) {
            return;
        }
        // Check empty touch
        if (object == null) {
            // Dismiss all overlay
            dismissOverlay();
            // Touching empty canvas clears both selections and closes any overlay.
            this.selectedPhoto = null;
            this.selectedText = null;
            return;
        }
        // Dirty
        this.dirty = true;
        // Check selected
        if (object.isSelected() == false) {
            // Unselect all
            this.collageData.deselectAll();
            // Select object
            object.setSelected(true);
        }
        // Check editable or not
        else if (object instanceof PhotoObject) {
            // Selection takes two touches. The first selects the object; a later touch on the
            // already selected photo makes it selectedPhoto, which onObjectTap needs to open the
            // photo menu. If the photo menu is already open, selectedPhoto is cleared, so the
            // following tap closes the menu instead.
            this.selectedPhoto = (PhotoObject) object;
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_overlay) instanceof PhotoMenuFragment) {
                this.selectedPhoto = null;
            }
        }
        else if (object instanceof LabelTextObject) {
            this.selectedText = (LabelTextObject) object;
        }
        // A text keeps its editor open only when it is the text being edited, and a stamp keeps an
        // open stamp selector; touching anything else closes the overlay.
        if (object instanceof LabelTextObject) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
            if ((fragment instanceof TextEditFragment) == false || object != this.selectedText) {
                // Dismiss overlay
                dismissOverlay();
            }
        }
        else if (object instanceof StampObject) {
            // Overlay stamp?
            if ((getSupportFragmentManager().findFragmentById(R.id.fragment_overlay) instanceof StampSelectorFragment) == false) {
                // Dismiss overlay
                dismissOverlay();
            }
        }
        else {
            // Dismiss overlay
            dismissOverlay();
        }

    }

    /*
     * オブジェクトタッチアップ
     */
    @Override
    public void onObjectTouchUp(CollageObject object) {
        // Add history
        if (object == null || object.isModified() == false) {
            // Only objects that reported a change are recorded, and only photos get a MODIFY undo
            // action here.
            return;
        }
        // Modified => Add undo item
        if (object instanceof PhotoObject) {
            // Add undo item
            CollageAction action = CollageAction.createModifyAction(object);
            this.actionHistory.push(action);
        }
        // GA
        if (object instanceof StampObject && object.getScaleModifiedType() != 0) {
            // Scale type 1 is logged as "arrow" and 2 as "pinch"; type 0 sends nothing.
            String type = "";
            if (object.getScaleModifiedType() == 1) {
                type = "arrow";
            }
            else if (object.getScaleModifiedType() == 2) {
                type = "pinch";
            }
            AnalyticsTracker.sendEvent("canvas_stamp", "use_pinch", type, null);
        }
        // Relayout is neeeded ?
        if (object instanceof PhotoObject && ((PhotoObject) object).isLayout() && ((PhotoObject) object).checkPosition()) {
            // When checkPosition returns true for a photo in a layout, the canvas's update is
            // started instead of waiting for a plain redraw.
            this.canvas.startUpdate();
        }
    }

    /*
     * オブジェクトタップ
     */
    @Override
    public void onObjectTap(final CollageObject object) {
        // Taps are ignored while editing or trimming.
        if (this.editMode || this.trimMode) {
            return;
        }
        if (object instanceof PhotoObject) {
            PhotoObject photo = (PhotoObject) object;
            if (this.selectedPhoto != null) {
                if (photo == this.selectedPhoto) {
                    // Tapping the selected photo toggles its menu: an open overlay is closed;
                    // otherwise the PhotoMenuFragment opens when the footer menu is hidden and
                    // storage allows. Tapping any other photo just closes overlays.
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
                    if (fragment != null && fragment.isRemoving() == false) {
                        // Dismiss all overlay
                        dismissOverlay();
                    }
                    else if (this.footerMenuFragment.isMenuShown() == false) {
                        // Space enough?
                        if (hasFreeStorage()) {
                            // Show photo menu
                            this.getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragment_overlay,
                                            PhotoMenuFragment.newInstance(photo.isTemplate()))
                                    .commit();
                            // GA
                            AnalyticsTracker.sendEvent("canvas", "push_menu_submenu", "", null);
                        }
                    }
                }
                else {
                    // Dismiss all overlay
                    dismissOverlay();
                }
            }
            else {
                // Dismiss all overlay
                dismissOverlay();
            }
        }
        else if (object instanceof LabelTextObject) {
            // Tapping the selected text reopens the text dialog if its editor is open, or opens a
            // new editor when no overlay is open; tapping another text closes overlays.
            final LabelTextObject text = (LabelTextObject) object;
            if (object == this.selectedText) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
                if (fragment != null && fragment.isRemoving() == false && fragment instanceof TextEditFragment) {
                    // Show text mode
                    ((TextEditFragment) fragment).showTextDialog();
                }
                else if (this.overlayOpen == false) {
                    // Show fragment
                    this.overlayOpen = true;
                    TextEditFragment textEdit = TextEditFragment.newInstance(this.collageBrand.getKeyStr());
                    textEdit.setTextObject(text);
                    this.getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_overlay, textEdit, TextEditFragment.TAG)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                }
            }
            else {
                // Dismiss all overlay
                dismissOverlay();
            }
        }
        else if (object instanceof TemplateBgObject) {
            // Ready to add photo?
            if (this.loadCounter.pending > 0) {
                // No new pick starts while a load is pending, because targetObjectId would be
                // replaced before the earlier result reads it.
                return;
            }
            // Dismiss all overlay
            dismissOverlay();
            // A template slot that already holds a photo just keeps that photo selected alone. An
            // empty slot stores the slot's layout index in targetObjectId and opens the picker
            // without use_mode; LoadPhotoTask's non-replace path then reads that index.
            TemplateLayout.TemplatePhotoLayout photoLayout = ((TemplateBgObject) object).getTemplatePhotoLayout();
            // Check photo replace
            TemplateObject template = this.collageData.getTemplate();
            if (template != null) {
                PhotoObject photo = template.getPhotoObjectByLayout(photoLayout);
                if (photo != null) {
                    this.collageData.deselectOthers(photo);
                }
                else {
                    // Set target layout
                    this.targetObjectId = template.getTemplatePhotoLayoutIndex(photoLayout);
                    // Show photo picker
                    Intent intent = new Intent(this, PhotoPickerActivity.class);
                    intent.putExtra("pickmode", 1);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        }
        else if (object instanceof PhotoStubObject) {
            // Ready to add photo?
            if (this.loadCounter.pending > 0) {
                return;
            }
            // Dismiss all overlay
            dismissOverlay();
            // Space enough?
            if (hasFreeStorage()) {
                // Replace photo with template
                // Set target layout
                this.targetObjectId = object.getId();
                // Dismiss overlay
                dismissOverlay();
                // Show photo picker
                Intent intent = new Intent(CollageEditActivity.this, PhotoPickerActivity.class);
                // For a stub, targetObjectId holds the stub's object id, and use_mode 2 sends the
                // result to LoadPhotoTask with replaceTemplate true.
                intent.putExtra("pickmode", 1);
                intent.putExtra("use_mode", 2);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        }
    }

    /*
     * オブジェクト長押し
     */
    @Override
    public void onObjectLongPress(CollageObject object) {
        // A long press on empty canvas does nothing.
        if (object == null) {
            return;
        }
        // Animation
        if (object instanceof BaseTextObject) {
            // Restack
            if (object.isZSortEnable()) {
                // Text is brought to the front at once when its z-sorting is enabled.
                this.collageData.restackObject(object);
            }
        }
        else {
            // On supported models, other objects get two scale modifiers, and the first one's
            // finish hook brings the object to the front. The object is flagged as updating and
            // the canvas update is started so the modifiers run.
            if (DeviceCompat.isModelSupported) {
                AnimationScaleModifier scaleAnim = new AnimationScaleModifier(
                        100, 1, 1, 0.8f, 0.8f, 100)
                {
                    @Override
                    public void onModifierFisnish(CollageObject object) {
                        if (object.isZSortEnable()) {
                            CollageEditActivity.this.collageData.restackObject(object);
                        }
                    }
                };
                // Fin anim
                AnimationScaleModifier finAnim = new AnimationScaleModifier(
                        100, 0.8f, 0.8f, 1, 1);
                object.addModifier(scaleAnim);
                object.addModifier(finAnim);

                object.setUpdateing(true);
                this.canvas.startUpdate();
            }
            else if (object.isZSortEnable()) {
                // On other models the object is brought to the front at once, without animation.
                this.collageData.restackObject(object);
            }
        }
    }

    /*
     * オブジェクトダブルタップ
     */
    @Override
    public void onObjectDoubleTap(CollageObject object) {
        if (object == null) {
            return;
        }
        // Check photo
        if (object instanceof PhotoObject) {
            PhotoObject photo = (PhotoObject) object;
            // Layout or template?
            if (photo.isLayout() || photo.isTemplate()) {
                // Photos already bound to a layout cell or a template are left alone.
                return;
            }
            // Layout exist or snap
            LayoutInfo layoutInfo = this.collageData.getLayoutInfo();
            if (layoutInfo != null &&
                    layoutInfo.getLayoutId() != null && !"".equals(layoutInfo.getLayoutId())) {
                // A free photo double-tapped inside a layout cell takes that cell. The cell's
                // previous photo, if any, is brought to the front, left as the only selected
                // object, and moved to the free photo's old position, so the two swap. For
                // example, a free photo at (100, 200) over cell 2 held by B fills cell 2, and B
                // moves to (100, 200).
                int id = layoutInfo.getContainLayoutRectIndex(photo.getX(), photo.getY());
                if (id != -1) {
                    // Get current layoutphoto
                    PhotoObject layoutObject = layoutInfo.getPhotoObjectAt(id);
                    if (object != layoutObject) {
                        // Snap
                        float x = photo.getX();
                        float y = photo.getY();
                        // Replace
                        layoutInfo.replacePhotoObject(id, photo);
                        // Move previous object
                        if (layoutObject != null) {
                            // Bring to front
                            this.collageData.restackObject(layoutObject);
                            this.collageData.deselectOthers(layoutObject);
                            // Swap pos
                            layoutObject.setPos(x, y);

                        }
                        // Sort
                        this.collageData.sortObjects();
                        if (photo.checkPosition()) {
                            this.canvas.startUpdate();
                        }
                        else {
                            this.canvas.invalidate();
                        }
                    }
                }
            }
            else {
                // Without an active layout, a double tap sends the photo to the back.
                this.collageData.sendToBack(object);
                this.canvas.invalidate();
            }
        }
        else {
            // Objects other than photos are always sent to the back.
            this.collageData.sendToBack(object);
            this.canvas.invalidate();
        }
    }

    /*
     * 削除
     */
    @Override
    public boolean onObjectDelete(CollageObject object) {
        // The overlay is closed even when there is nothing to delete. Undo's REMOVE case later
        // looks the object up with takeRemovedById.
        dismissOverlay();
        if (object == null) {
            return false;
        }

        // ユーザーが削除
        this.collageData.removeObject(object);
        this.canvas.addTouchPoint(object.getX(), object.getY());

        if (object instanceof PhotoObject) {
            PhotoObject photo = (PhotoObject) object;
            // Besides the model, a template photo is detached from its slot, a layout photo leaves
            // its cell empty (null) while a layout id is set, and a free photo is dropped from the
            // layout's lists.
            if (photo.isTemplate()) {
                TemplateObject template = this.collageData.getTemplate();
                if (template != null) {
                    // Remove photo from template
                    template.removePhotoObject(photo);
                }
            }
            else if (photo.isLayout()) {
                LayoutInfo layoutInfo = this.collageData.getLayoutInfo();
                if (layoutInfo != null && "".equals(layoutInfo.getLayoutId()) == false) {
                    layoutInfo.replacePhotoObjectToNull(photo);
                }
            }
            else {
                LayoutInfo layoutInfo = this.collageData.getLayoutInfo();
                if (layoutInfo != null) {
                    layoutInfo.removePhotoObject(photo);
                }
            }
        }
        return true;
    }

    /*
     * Firstphoto
     */
    @Override
    public void onFirstPhotoDrawn(CollageObject firstPhotoObject) {
        if (firstPhotoObject != null) {
            // The popup is anchored at the first photo's canvas position converted to view pixels:
            // x and y (y shifted by the canvas offset) are multiplied by the canvas scale, and the
            // popup is shifted left by half the image's target width and up by its full height,
            // both scaled. Example: scale 0.5, a photo at (300, 400), offset 20 and target 200 by
            // 100 give (150, 210) shifted by (-50, -50).
            float scale = this.canvas.getCanvasScale();
            float x = firstPhotoObject.getX();
            float y = firstPhotoObject.getY() + this.canvas.getCanvasOffsetY();

            // Cleate tooltip
            View view = getLayoutInflater().inflate(R.layout.popup_tutorial_imageread, (ViewGroup) findViewById(R.id.activity_root), false);
            CCImageView imageView = (CCImageView) view.findViewById(R.id.tutorial_workspace_imagead_main01);
            int width = (int) (((imageView.getTargetWidth() / 2) * scale));
            int height = (int) ((imageView.getTargetHeight()) * scale);

            // Show tutorial popup
            this.tutorialPopup = new AutoDismissPopup(view, -width, -height, 3000);
            this.tutorialPopup.showAtLocation(this.canvas, Gravity.NO_GRAVITY, (int) (x * scale), (int) (y * scale));
        }
    }

    @Override
    public void onFilterReady(final TrimFilter filter) {
        // Runs only in trim mode with a target: either a selected photo or a template replacement
        // parked in pendingTrim.
        if (this.trimMode == false || (this.selectedPhoto == null && this.pendingTrim == null)) {
            return;
        }

        // Start edit
        ProgressTask task = new ProgressTask(this, filter, new ProgressTask.TaskCallback() {

            // The stub replaced in onBefore, kept for the SELECT_PHOTO action built in
            // runInBackground.
            PhotoStubObject stub;

            @Override
            public void onBefore(FragmentActivity activity) {
                // For a template replacement, the parked photo becomes selectedPhoto and takes the
                // stub's place in the model, and pendingTrim is cleared; runInBackground therefore
                // finds the photo through selectedPhoto.
                if (CollageEditActivity.this.pendingTrim != null) {
                    // Set selected photo
                    CollageEditActivity.this.selectedPhoto = CollageEditActivity.this.pendingTrim.photo;
                    CollageEditActivity.this.selectedPhoto.setHistory(CollageEditActivity.this.actionHistory);
                    // Replace stub to photo
                    CollageEditActivity.this.collageData.replaceObject(
                            CollageEditActivity.this.selectedPhoto, CollageEditActivity.this.pendingTrim.stub);
                    // Set stub for undo
                    this.stub = CollageEditActivity.this.pendingTrim.stub;
                    // Clear pending trim
                    CollageEditActivity.this.pendingTrim = null;
                }
            }

            @Override
            public void onAfter(FragmentActivity activity, boolean result) {
                CollageEditActivity a = (CollageEditActivity) activity;
                if (a != null && a.isFinishing() == false) {
                    // isTemplateV2 is read before it is reset below; it decides whether the
                    // tap-gesture tutorial is shown 300 ms later.
                    boolean isTemplateV2 = CollageEditActivity.this.selectedPhoto.isTemplateV2();

                    // Animation
                    CollageEditActivity.this.slideHeaderIn();
                    // Trim mode off
                    CollageEditActivity.this.trimMode = false;
                    // Deselect All
                    CollageEditActivity.this.collageData.deselectAll();
                    // Set enable
                    CollageEditActivity.this.selectedPhoto.setEnable(true);
                    CollageEditActivity.this.selectedPhoto.setSelected(true);
                    CollageEditActivity.this.selectedPhoto.setTemplateV2(false);
                    // Dismiss overlay
                    CollageEditActivity.this.dismissOverlay();
                    // Invalidate
                    CollageEditActivity.this.canvas.invalidate();

                    // Tutorial
                    if (isTemplateV2 && TutorialManager.isTapGestureShown() == false) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                TutorialManager.showTapGesture(CollageEditActivity.this);
                            }

                        }, 300);
                    }
                }
                // The failure toast is shown even when the activity is finishing.
                if (result == false) {
                    // Show
                    Toast.makeText(
                            CameranCollage.getAppContext(),
                            CameranCollage.getAppContext().getString(
                                    R.string.set_edit_failed,
                                    CameranCollage.getAppContext().getString(R.string.error)), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean runInBackground(FragmentActivity activity, Object param) {
                CollageEditActivity a = (CollageEditActivity) activity;
                if (a != null && a.isFinishing() == false) {
                    PhotoObject photo = null;
                    // Replace photo or selected photo
                    if (CollageEditActivity.this.pendingTrim != null) {
                        photo = CollageEditActivity.this.pendingTrim.photo;
                    }
                    else {
                        photo = CollageEditActivity.this.selectedPhoto;
                    }
                    // Missing src file
                    if (photo == null || FileUtils.fileExists(photo.getSrcPath()) == false) {
                        return false;
                    }

                    // Apply filters
                    TrimFilter applyFilter = (TrimFilter) param;
                    // Template2 process
                    boolean isTemplateV2 = photo.isTemplateV2();
                    // A template replacement records a SELECT_PHOTO action with the stub. A
                    // regular trim records a TRIM action and saves the current bitmap with it,
                    // which undo's TRIM case decodes back.
                    if (isTemplateV2) {
                        // Add replace undo
                        // this.stub is set in onBefore
                        CollageAction action = CollageAction.createSelectPhotoAction(photo, this.stub);
                        CollageEditActivity.this.actionHistory.push(action);
                    }
                    else {
                        // Backup current image for undo
                        CollageAction action = CollageAction.createTrimAction(photo);
                        CollageEditActivity.this.actionHistory.push(action);
                        CollageEditActivity.this.actionHistory.saveFilteredImage(action, photo.getBitmap());
                    }

                    // Remove frame filter and trim filter
                    photo.removeFrameFilter();
                    photo.removeTrimFilter();
                    // Add apply filter
                    if (applyFilter != null) {
                        photo.addFilter(applyFilter);
                    }
                    // Update photo image
                    photo.updateImage();
                    // Save
                    CollageEditActivity.this.collageStorage.savePhotoObjectImage(photo);

                    // Template v2
                    if (isTemplateV2) {
                        // A template replacement is refit into the stub's bounds after trimming.
                        // For example, with bounds 300 by 150 and a photo showing 300 by 300 at
                        // scale 0.5, a fit of 0.5 from computeFitScale makes the scale 0.25.
                        PointF rect = photo.getTemplateV2Rect();
                        float width = photo.getWidth() * photo.getScaleX();
                        float height = photo.getHeight() * photo.getScaleY();
                        float scale = BitmapUtils.computeFitScale(rect.x, rect.y, width, height);
                        photo.setScale(photo.getScaleX() * scale, photo.getScaleY() * scale);
                    }

                    // Restack in case placed outside frame
                    if (isTemplateV2 == false && CollageEditActivity.this.collageData != null) {
                        // A regular trimmed photo is taken out of its layout cell (set to null)
                        // and, unless it is a template photo, brought to the front.
                        LayoutInfo layoutInfo = CollageEditActivity.this.collageData.getLayoutInfo();
                        if (layoutInfo != null) {
                            layoutInfo.replacePhotoObjectToNull(photo);
                        }
                        if (photo.isTemplate() == false) {
                            CollageEditActivity.this.collageData.restackObject(photo);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        task.start();
    }

    @Override
    public void onPhotoEdit() {
        // Repeated requests are ignored while an edit is open.
        if (this.editMode) {
            return;
        }

        // Dismiss overlay
        dismissOverlay();

        if (this.selectedPhoto != null) {
            // Space enough?
            if (hasFreeStorage()) {
                // Clone
                PhotoObject newOne = null;
                // The holder starts at 0; a failed copy sets it to 4, which the message's
                // isFourState check reads to choose out_of_memory. A missing source file leaves
                // the copy null with the holder unchanged, which gives the generic error.
                StateHolder state = new StateHolder(0);
                if (FileUtils.fileExists(this.selectedPhoto.getSrcPath())) {
                    // Clone object
                    newOne = PhotoObject.copy(this.selectedPhoto);
                    if (newOne == null) {
                        StateHolder.setValue(state, 4);
                    }
                }
                // Is cloned?
                if (newOne == null) {
                    // Show message
                    Toast.makeText(
                            CameranCollage.getAppContext(),
                            CameranCollage.getAppContext().getString(
                                    R.string.open_photo_edit_failed,
                                    CameranCollage.getAppContext()
                                            .getString(
                                                    state.isFourState() ? R.string.out_of_memory
                                                            : R.string.error)),
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    // Animation
                    this.editMode = true;
                    // editMode blocks touches and taps. The original is disabled and deselected
                    // while PhotoEditFragment works on the copy, which carries the shared history;
                    // the outcome arrives in onFiltersApplied or onEditClosed.
                    slideHeaderOut();
                    // Unselect photo
                    this.selectedPhoto.setEnable(false);
                    this.selectedPhoto.setSelected(false);
                    // Invalidate
                    this.canvas.invalidate();
                    // Show fragment
                    PhotoEditFragment fragment = PhotoEditFragment.newInstance(this.collageBrand.getKeyStr());
                    // Restore action history after photo clone
                    newOne.setHistory(this.actionHistory);
                    // Set photo object
                    fragment.setPhotoObject(newOne);
                    this.getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_overlay, fragment)
                            .commit();
                    // GA
                    AnalyticsTracker.sendEvent("canvas_photo", "push_edit", "", null);
                }
            }
        }
    }

    @Override
    public void onPhotoCut() {
        // Same copy-and-open pattern as onPhotoEdit, but into trim mode; an applied trim arrives
        // in onFilterReady and a close in onTrimEditFinished.
        if (this.trimMode) {
            return;
        }

        // Dismiss overlay
        dismissOverlay();

        if (this.selectedPhoto != null) {
            // Space enough?
            if (hasFreeStorage()) {
                // Clone
                PhotoObject newOne = null;
                StateHolder state = new StateHolder(0);
                if (FileUtils.fileExists(this.selectedPhoto.getSrcPath())) {
                    // Creeate photo object
                    newOne = PhotoObject.copy(this.selectedPhoto);
                    if (newOne == null) {
                        StateHolder.setValue(state, 4);
                    }
                }
                // Is cloned?
                if (newOne == null) {
                    // Show message
                    Toast.makeText(
                            CameranCollage.getAppContext(),
                            CameranCollage.getAppContext().getString(
                                    R.string.open_photo_trim_failed,
                                    CameranCollage.getAppContext()
                                            .getString(
                                                    state.isFourState() ? R.string.out_of_memory
                                                            : R.string.error)),
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    // triming mode
                    this.trimMode = true;
                    // Animation
                    slideHeaderOut();
                    // Clear pending trim
                    this.pendingTrim = null;
                    // Unselect photo
                    this.selectedPhoto.setEnable(false);
                    // The original is disabled until onTrimEditFinished or onFilterReady restores it.
                    this.selectedPhoto.setSelected(false);
                    // Invalidate
                    this.canvas.invalidate();
                    // Show fragment
                    CollageEditTrimFragment fragment = CollageEditTrimFragment.newInstance();
                    // Any earlier template replacement was cleared above, so onFilterReady works
                    // on selectedPhoto.
                    fragment.setPhotoObject(newOne);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_overlay, fragment)
                            .commit();
                    // GA
                    AnalyticsTracker.sendEvent("canvas_photo", "push_cut", "", null);
                }
            }
        }
    }

    @Override
    public void onPhotoToBg() {
        // Dismiss overlay
        dismissOverlay();
        // The menu action needs the photo selected through onObjectTouchDown.
        if (this.selectedPhoto == null) {
            return;
        }
        // Space enough?
        if (hasFreeStorage()) {
            // ****************************************************
            // IF YOU TRY TO USE THUMBNAIL ON BACKGROUND
            // YOU MUST CHECK PHOTO RESTORE
            // IN CASE TOO SMALL WIDTH AND HEIGHT,
            // PHOTO RESTORE MUST BE FAIL ON FILTER AREA
            // ****************************************************
            // Objects
            BgObject newOne = null;

            // The background is built from the photo's display source image at the canvas size,
            // keeping the photo's source scale, path and flip. The previous background is pushed
            // for undo before it is replaced, and the photo itself stays on the canvas.
            StateHolder state = new StateHolder(0);
            if (FileUtils.fileExists(this.selectedPhoto.getSrcPath()) == false) {
                // Show message
                Toast.makeText(
                        CameranCollage.getAppContext(),
                        CameranCollage.getAppContext().getString(
                                R.string.set_bg_failed,
                                CameranCollage.getAppContext()
                                        .getString(
                                                state.isFourState() ? R.string.out_of_memory
                                                        : R.string.error)),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Get clone
            Bitmap changed = this.selectedPhoto.getDisplaySrcImage(state);
            if (changed != null) {
                // Create new
                newOne = BgObject.newObject(this.canvas.getCanvasWidth(),
                        this.canvas.getCanvasHeight(),
                        changed, BgObject.BG_ID_PHOTO, "", this.selectedPhoto.getSrcScale(),
                        this.selectedPhoto.getSrcPath());
            }

            // Check first alloc
            if (newOne == null) {
                // Show message
                Toast.makeText(
                        CameranCollage.getAppContext(),
                        CameranCollage.getAppContext().getString(
                                R.string.set_bg_failed,
                                CameranCollage.getAppContext()
                                        .getString(state.isFourState() ? R.string.out_of_memory
                                                : R.string.error)),
                        Toast.LENGTH_SHORT).show();
            }
            else {
                // Add to databaase
                long id = this.collageStorage.insertCollageItem(this.collageData.getCollageId(), 8);
                newOne.setId(id);
                newOne.setIsFlip(this.selectedPhoto.isFlip());
                // 以前のBGを記録
                this.actionHistory.push(CollageAction.createBackgroundAction(this.collageData.getBackground()));
                // set as bg
                this.collageData.setBackground(newOne);
                // GA
                AnalyticsTracker.sendEvent("canvas_photo", "apply_background", "", null);
            }
        }
    }

    @Override
    public void onStampPicked(final BrandAsset entity) {
        // No stamp is placed when storage is low or the asset cannot be decoded.
        if (hasFreeStorage() == false) {
            return;
        }

        // Get bitmap
        Bitmap image = this.materialManager.decodeBitmap(entity);
        // Check null
        if (image == null) {
            return;
        }

        // Add to object
        // Random number generater
        Random r = new Random();
        // Set position x
        float x = 220 + r.nextInt(200);
        // Random placement: x in 220..419, and y in 130..229 on a square canvas or 280..379
        // otherwise.
        float y = r.nextInt(100) + (this.canvas.isSquare() ? 130 : 280);
        // The storage row is inserted before the object is built; its id is set on the stamp
        // below.
        long id = this.collageStorage.insertCollageItem(this.collageData.getCollageId(), 4);
        StampObject object = StampObject.newObject(x, y, image, entity.getId(), entity.getFileName());
        // Scale auto fir
        float scale = BitmapUtils.computeFitScale(240f, 240f, object.getWidth(), object.getHeight());
        // The stamp's current scale is multiplied by computeFitScale for a 240 by 240 box.
        object.setScale(object.getScaleX() * scale, object.getScaleY() * scale);

        // Set id
        object.setId(id);

        // The scale modifiers are added only on supported models, and only then is the canvas
        // update started below; elsewhere the stamp appears at once.
        if (DeviceCompat.isModelSupported) {
            // Begin anim
            AnimationScaleModifier scaleAnim = new AnimationScaleModifier(
                    100, 1, 1, 0.8f, 0.8f, 100);
            // Fin anim
            AnimationScaleModifier finAnim = new AnimationScaleModifier(
                    100, 0.8f, 0.8f, 1, 1);

            // Add to object
            object.addModifier(scaleAnim);
            object.addModifier(finAnim);
            // Set updating
            object.setUpdateing(true);
        }
        // Add to collage data
        this.collageData.addObject(object);

        // Select
        object.setSelected(true);
        // The new stamp becomes the only selected object.
        this.collageData.deselectOthers(object);

        // Create history
        object.setHistory(this.actionHistory);
        CollageAction action = CollageAction.createPutAction(object);
        this.actionHistory.push(action);

        if (DeviceCompat.isModelSupported) {
            // Invalidate
            this.canvas.startUpdate();
        }
        // Each placement adds 1 to the asset's timestamp and saves it.
        BrandAsset temp = this.materialManager.findById(entity.getId());
        temp.setTimestamp(temp.getTimestamp() + 1);
        this.materialManager.save(temp);

        // Check Tutorial
        int objCnt = 0;
        // The tap-gesture tutorial appears once the collage holds at least two text or image
        // objects; the loop stops as soon as the second is found.
        if (TutorialManager.isTapGestureShown() == false) {
            for (CollageObject obj : this.collageData.getObjects()) {
                if (obj instanceof BaseTextObject || obj instanceof ImageObject) {
                    objCnt++;
                }
                if (objCnt >= 2) {
                    TutorialManager.showTapGesture(this);
                    break;
                }
            }
        }
    }

    @Override
    public void onLayoutSelected(String layoutId) {
        // とりあえずlayoutInfoが存在するかチェック
        LayoutInfo layoutInfo = this.collageData.getLayoutInfo();
        // Choosing the empty "no layout" id while no layout is set yet is ignored, and nothing is
        // recorded.
        if (layoutInfo == null) {
            layoutInfo = new LayoutInfo();
            this.collageData.setLayoutInfo(layoutInfo);
        }
        else {
            // 最初なのにNoLayoutが選択されたら選ばれませんようにする
            if (TextUtils.isEmpty(layoutInfo.getLayoutId()) && TextUtils.isEmpty(layoutId)) {
                return;
            }
        }

        // Add history
        this.actionHistory.push(CollageAction.createChangeLayoutAction(
                this.actionHistory.hasLayoutHistory() == false, layoutInfo.getLayoutId()));

        // The action pushed above stores the previous id and a flag that is true when history held
        // no layout action yet. Applying the layout takes photos from the temp list, recomputes
        // positions and removes any template.
        layoutInfo.setLayoutId(layoutId);
        // Update photo from temp photo
        if (layoutInfo.isPhotoObjectsChanged()) {
            layoutInfo.updatePhotoOjbectsFromTempObjects();
        }
        layoutInfo.clearNullPosition();
        layoutInfo.nextPosition(true);

        // Template exist?
        if (this.collageData.getTemplate() != null) {
            // Remove bg and stub
            this.collageData.removeTemplateObjects();
        }

        this.collageData.sortObjects();
        this.canvas.invalidate();
        this.dirty = true;
    }

    @Override
    public void onBgSelected(final long bgId) {
        // Space enough?
        if (hasFreeStorage() == false) {
            // Nothing changes when storage is low.
            return;
        }

        // BG_ID_NONE removes the background with an undo entry; BG_ID_GALLERY opens the picker
        // with use_mode 1, which ends in LoadBackgroundTask; any other id is a brand asset.
        if (bgId == BgObject.BG_ID_NONE) {
            // Backup bg for undo
            this.actionHistory.push(CollageAction.createBackgroundAction(this.collageData.getBackground()));
            // Remove bg
            this.collageData.setBackground(null);
        }
        else if (bgId == BgObject.BG_ID_GALLERY) {
            Intent intent = new Intent(this, PhotoPickerActivity.class);
            intent.putExtra("pickmode", 1);
            intent.putExtra("use_mode", 1);
            this.startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        else {
            BrandAsset entity = this.materialManager.findById(bgId);

            // Square
            if (this.canvas.isSquare()) {
                // On a square canvas the asset's prefix is set to "square_" before decoding.
                entity.setPrefix("square_");
            }
            // Load bitmap
            Bitmap image = this.materialManager.decodeBitmap(entity);
            if (image != null) {
                // Add to databaase
                long id = this.collageStorage.insertCollageItem(this.collageData.getCollageId(), 8);
                // Add to object
                BgObject bg = BgObject.newObject(this.canvas.getCanvasWidth(),
                        this.canvas.getCanvasHeight(),
                        image, bgId, entity.getFileName(), 1.0f, "");
                // An undo entry is pushed only once the bitmap and the background object exist, so
                // a failed decode leaves the history unchanged.
                if (bg != null) {
                    // Set id
                    bg.setId(id);
                    // 以前のBGを記録
                    this.actionHistory.push(CollageAction.createBackgroundAction(this.collageData.getBackground()));
                    // Set background
                    this.collageData.setBackground(bg);
                }
            }
        }
    }

    @Override
    public void onFrameWidthChanged(float ratio) {
        // Layout
        LayoutInfo layoutInfo = this.collageData.getLayoutInfo();
        if (layoutInfo == null) {
            layoutInfo = new LayoutInfo();
            this.collageData.setLayoutInfo(layoutInfo);
        }
        // The ratio is applied at once without an undo action; only the dirty flag records the
        // change.
        layoutInfo.setFrameWidthRatio(ratio);
        layoutInfo.updateFrame();
        this.dirty = true;
        // Update
        this.canvas.invalidate();
    }

    @Override
    public void onFiltersApplied(final PhotoObject.Filter[] filters) {
        // 編集モードでフィルタがかけられた
        if (this.editMode == false || this.selectedPhoto == null) {
            // Only applies while an edit is open for a selected photo.
            return;
        }

        // Start edit
        ProgressTask task = new ProgressTask(this, filters, new ProgressTask.TaskCallback() {

            @Override
            public void onBefore(FragmentActivity activity) {
                // Do nothing
            }

            @Override
            public void onAfter(FragmentActivity activity, boolean result) {
                // Whatever the result, editing ends: the header returns and the original photo is
                // enabled and selected again.
                CollageEditActivity a = (CollageEditActivity) activity;
                if (a != null && a.isFinishing() == false) {
                    // Animation
                    a.slideHeaderIn();
                    // Edit mode off
                    a.editMode = false;
                    // Deselect All
                    a.collageData.deselectAll();
                    // Set enable
                    a.selectedPhoto.setEnable(true);
                    a.selectedPhoto.setSelected(true);
                    // Dismiss overlay
                    a.dismissOverlay();
                    // Invalidate
                    a.canvas.invalidate();
                }
                if (result == false) {
                    // Show
                    Toast.makeText(
                            CameranCollage.getAppContext(),
                            CameranCollage.getAppContext().getString(
                                    R.string.set_edit_failed,
                                    CameranCollage.getAppContext().getString(R.string.error)), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean runInBackground(FragmentActivity activity, Object param) {
                CollageEditActivity a = (CollageEditActivity) activity;
                if (a != null && a.isFinishing() == false) {
                    // マローカルフレームをリセットしてフィルタ適用
                    if (FileUtils.fileExists(a.selectedPhoto.getSrcPath()) == false) {
                        return false;
                    }

                    // Clear local filters
                    a.selectedPhoto.removeFrameFilter();
                    // The editor's filters replace every frame, image and trim filter on the
                    // original photo, added in array order; a null array leaves it unfiltered. No
                    // undo action is pushed on this path.
                    a.selectedPhoto.removeImageFilter();
                    a.selectedPhoto.removeTrimFilter();

                    PhotoObject.Filter[] params = (PhotoObject.Filter[]) param;
                    // Add local filters
                    if (params != null) {
                        for (PhotoObject.Filter filter : params) {
                            a.selectedPhoto.addFilter(filter);
                        }
                    }
                    // Restack in case placed outside frame
                    if (CollageEditActivity.this.collageData != null &&
                            a.selectedPhoto.isTemplate() == false && a.selectedPhoto.isLayout() == false) {
                        // A free photo is brought to the front after filtering; template and
                        // layout photos keep their order.
                        a.collageData.restackObject(a.selectedPhoto);
                    }
                    // 永続化
                    a.selectedPhoto.updateImage();
                    // The image is regenerated from the new filters and saved.
                    a.collageStorage.savePhotoObjectImage(a.selectedPhoto);
                    return true;
                }
                return false;
            }
        });
        task.start();
    }

    @Override
    public void onDismissRequested(int direction) {
    }

    /*
     * フッターメニュー更新
     */
    public void updateFooterMenu() {
        this.footerMenuFragment.toggleMenu();
    }

    //
    // --------------------------------------------------------------------
    /*
     * Back press
     */
    //
    // --------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Dismiss tutorial popup
        if (this.tutorialPopup != null && this.tutorialPopup.isShowing()) {
            // A visible tutorial popup is closed first, and the back press continues.
            this.tutorialPopup.dismiss();
            this.tutorialPopup = null;
        }

        // Check tutrial
        if (TutorialManager.isMenuButtonVisible(this)) {
            // The guards run in order — tutorial overlay, material download, busy task, pending
            // loads — and each one swallows the back press.
            return;
        }

        if (this.downloadPending) {
            return;
        }
        if (this.busy) {
            return;
        }

        if (this.loadCounter.pending > 0) {
            return;
        }

        // In edit or trim mode, back is forwarded to the fragment's finishEditing, and the mode
        // stays on here.
        if (this.editMode) {
            // Fragment
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
            if (fragment != null && fragment instanceof PhotoEditFragment) {
                ((PhotoEditFragment) fragment).finishEditing();
            }
            return;
        }
        else if (this.trimMode) {
            // Fragment
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
            if (fragment != null && fragment instanceof CollageEditTrimFragment) {
                ((CollageEditTrimFragment) fragment).finishEditing();
            }
            return;
        }
        // Back closes an overlay first, and only when none was removed does it consider leaving; a
        // pending canvas callback means the exit is already under way.
        if (dismissOverlay() == false) {
            // Is canvasing?
            if (this.canvas.hasPendingCallback()) {
                return;
            }
            // With user content and unsaved changes, the save prompt (tag 10) decides; otherwise
            // the collage is discarded directly, which deletes it entirely if it is still new.
            if (this.collageData.hasUserObjects() && hasUnsavedChanges()) {
                // Show confirm
                ConfirmDialogFragment.newInstance(
                        2,
                        10,
                        getString(R.string.confirm_save),
                        getString(R.string.yes),
                        getString(R.string.no))
                        .show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
            }
            else {
                new DiscardCollageTask(this, this.isNewCollage).start();
            }
        }

    }

    //
    // --------------------------------------------------------------------
    /*
     * Async task
     */
    //
    // --------------------------------------------------------------------

    /*
     * 写真追加 Task
     */
    private static class AddPhotoTask extends AsyncTask<Void, Integer, PhotoObject> {

        /** キャンバスが正方形か */
        private boolean isSquare;
        /** アクティビティ */
        WeakReference<CollageEditActivity> activity;
        /** タスク条件 */
        String photoPath;
        /** Error cause */
        StateHolder errorCause;

        /*
         * コンストラクタ
         */
        public AddPhotoTask(CollageEditActivity activity, String photoPath) {
            // Loads one photo file in doInBackground into a free PhotoObject at a random spot,
            // with a PUT undo action; onPhotoAdded then adds it to the model and settles the batch
            // counter. The activity is held weakly, and every step checks it before use.
            this.activity = new WeakReference<CollageEditActivity>(activity);
            this.photoPath = photoPath;
            // The holder starts at 0; the bitmap helpers may change it, and onPhotoAdded reads it
            // to count an out-of-memory failure.
            this.errorCause = new StateHolder(0);
        }

        @Override
        protected void onPreExecute() {
            // The canvas shape is read here on the UI thread, because doInBackground uses it for
            // the random y range.
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                return;
            }

            // Save state
            this.isSquare = a.canvas.isSquare();
        }

        @Override
        protected PhotoObject doInBackground(Void... params) {
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                return null;
            }

            // Random number generater
            Random r = new Random();
            long collageId = a.collageData.getCollageId();
            // A storage row is inserted before decoding, so its id can name the copied or
            // downloaded source file.
            long objectId = a.collageStorage.insertCollageItem(collageId, 20);

            // Resolove source file path (If it is network image, make local file)
            String srcPath = resolveSourcePath(collageId, objectId, this.photoPath);

            // Get src image size
            Point size = BitmapUtils.getImageSize(srcPath);
            if (size == null) {
                return null;
            }

            // Calculate scale for move
            int srcWidth = size.x;
            int srcHeight = size.y;
            // The decode size comes from the fit scale against DEFAULT_LOAD_SIZE, capped at 1 so
            // small images are not enlarged. For example, if the fit is 0.25 for a 4000 by 3000
            // file, the request is 1000 by 750, and the same scale goes to PhotoObject.newObject.
            float scale = BitmapUtils.computeFitScale(
                    PhotoObject.DEFAULT_LOAD_SIZE, PhotoObject.DEFAULT_LOAD_SIZE,
                    srcWidth, srcHeight);
            if (scale > 1.0f) {
                scale = 1.0f;
            }

            Bitmap bitmap = BitmapUtils.loadSampledBitmap(srcPath,
                    (int) (srcWidth * scale), (int) (srcHeight * scale), this.errorCause);
            // Check failed
            if (BitmapUtils.isInvalid(bitmap)) {
                return null;
            }

            // Orientation
            int orientation = BitmapUtils.getImageOrientation(srcPath);
            // An orientation above 0 rotates the bitmap; recycleReplaced is given both the old and
            // the new bitmap, and the result is checked again.
            if (orientation > 0) {
                Bitmap dest = BitmapUtils.rotateBitmap(bitmap, orientation, this.errorCause);
                BitmapUtils.recycleReplaced(bitmap, dest);
                bitmap = dest;
                if (BitmapUtils.isInvalid(bitmap)) {
                    return null;
                }
            }

            // Create new photo object
            PhotoObject object = PhotoObject.newObject(-500, -1000, bitmap, scale, srcPath);
            // Check allocate
            if (object == null) {
                Logger.logError(TAG, "PhotoObject new failed");
                return null;
            }

            // Set id
            object.setId(objectId);

            // 円形に丸める
            Pos2d origin = new Pos2d(0, -568);
            origin.rotate(r.nextInt(359));
            // Add value of touch position
            object.setPos(
                    200 + r.nextInt(240),
                    200f + r.nextInt(this.isSquare ? 240 : 560));
            // Insert history
            object.setHistory(a.actionHistory);
            // The PUT action is pushed as soon as the object is built, so undo can remove the
            // photo once onPhotoAdded adds it. The placement above puts x in 200..439, and y in
            // 200..439 on a square canvas or 200..759 otherwise.
            CollageAction action = CollageAction.createPutAction(object);
            a.actionHistory.push(action);
            return object;
        }

        /*
         * Start
         */
        public void start() {
            // Above API level 12 the task runs on the thread pool, so several photo loads run at
            // once instead of one after another.
            if (Build.VERSION.SDK_INT > 12) {
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
            else {
                execute();
            }
        }

        /*
         * Add loaded item
         */
        public void onPhotoAdded(PhotoObject photoObject) {
            // Each finished task decrements pending while the activity exists, before any other
            // check, so the batch can still reach 0 when a result is dropped.
            CollageEditActivity a = this.activity.get();
            if (a != null) {
                a.loadCounter.pending--;
            }
            if (a == null
                    || a.isFinishing()
                    || a.collageData == null) {
                return;
            }
            // Add photo
            if (photoObject != null) {
                // A successful load is added; a failure is counted as out-of-memory or as a
                // generic error.
                a.collageData.addObject(photoObject);
            }
            else if (this.errorCause.isFourState()) {
                a.loadCounter.outOfMemory++;
            }
            else {
                a.loadCounter.errors++;
            }

            // Set first photo drawn view
            if (a.firstPhotoPending && a.loadCounter.pending == 0) {
                // The first-photo tutorial targets the result of the task that brings pending to
                // 0, which may be null if that load failed.
                a.canvas.setFirstPhotoObject(photoObject);
                a.firstPhotoPending = false;
            }

            // Finished?
            if (a.loadCounter.pending == 0 && (a.loadCounter.outOfMemory > 0 || a.loadCounter.errors > 0)) {
                // Show message
                String message = CameranCollage.getAppContext().getString(
                        a.loadCounter.outOfMemory > 0 ? R.string.out_of_memory : R.string.error);
                // One toast per batch: for example, three photos with one decode failure leave
                // errors at 1 when pending reaches 0, so a single add_photo_failed toast is shown
                // and the counts are reset.
                Toast.makeText(
                        CameranCollage.getAppContext(),
                        CameranCollage.getAppContext().getString(R.string.add_photo_failed, message),
                        Toast.LENGTH_SHORT).show();
                // Reset counter!
                a.loadCounter.reset();
            }
        }

        @Override
        protected void onPostExecute(PhotoObject result) {
            onPhotoAdded(result);
        }

    }

    /**
     * Loads the single photo picked for a template target. Decoding matches AddPhotoTask, but the
     * object starts at (0, 0) with no undo action. onPhotoLoaded then either fits it into the stub
     * named by targetObjectId and opens trim, or places it in the template slot whose index is
     * targetObjectId.
     */
    private static class LoadPhotoTask extends AsyncTask<Void, Integer, PhotoObject> {
        private String photoPath;
        /**
         * True when the pick replaces a PhotoStubObject (use_mode 2); false for an empty template
         * layout slot.
         */
        private boolean replaceTemplate;

        /** アクティビティ */
        private WeakReference<CollageEditActivity> activity;
        /** Error cause */
        private StateHolder errorCause;

        /*
         * コンストラクタ
         */
        public LoadPhotoTask(CollageEditActivity activity, String photoPath, boolean replaceTemplate) {
            this.activity = new WeakReference<CollageEditActivity>(activity);
            this.photoPath = photoPath;
            this.errorCause = new StateHolder(0);
            this.replaceTemplate = replaceTemplate;
        }

        @Override
        protected PhotoObject doInBackground(Void... params) {
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                return null;
            }

            long collageId = a.collageData.getCollageId();
            long objectId = a.collageStorage.insertCollageItem(collageId, 20);

            // Resolove source file path (If it is network image, make local file)
            String srcPath = resolveSourcePath(collageId, objectId, this.photoPath);

            // Get src image size
            Point size = BitmapUtils.getImageSize(srcPath);
            if (size == null) {
                return null;
            }

            // Calculate scale for move
            int srcWidth = size.x;
            int srcHeight = size.y;
            float scale = BitmapUtils.computeFitScale(
                    PhotoObject.DEFAULT_LOAD_SIZE, PhotoObject.DEFAULT_LOAD_SIZE,
                    srcWidth, srcHeight);
            if (scale > 1.0f) {
                scale = 1.0f;
            }
            Bitmap bitmap = BitmapUtils.loadSampledBitmap(srcPath,
                    (int) (srcWidth * scale), (int) (srcHeight * scale), this.errorCause);

            // Check failed
            if (BitmapUtils.isInvalid(bitmap)) {
                return null;
            }

            // Orientation
            int orientation = BitmapUtils.getImageOrientation(srcPath);
            if (orientation > 0) {
                Bitmap dest = BitmapUtils.rotateBitmap(bitmap, orientation, this.errorCause);
                BitmapUtils.recycleReplaced(bitmap, dest);
                bitmap = dest;
                if (BitmapUtils.isInvalid(bitmap)) {
                    return null;
                }
            }

            // Create new photo object
            PhotoObject object = PhotoObject.newObject(0, 0, bitmap, scale, srcPath);
            // Check allocate
            if (object == null) {
                Logger.logError(TAG, "PhotoObject new failed");
                return null;
            }

            // Set id
            object.setId(objectId);
            return object;
        }

        /*
         * Start
         */
        public void start() {
            if (Build.VERSION.SDK_INT > 12) {
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
            else {
                execute();
            }
        }

        /*
         * Add loaded item
         */
        public void onPhotoLoaded(PhotoObject photoObject) {
            CollageEditActivity a = this.activity.get();
            if (a != null && a.isFinishing() == false) {
                // Only one load runs for a template target, so pending is set to 0 rather than
                // decremented.
                a.loadCounter.pending = 0;
            }

            // error stays true unless one of the two placements completes: a gone activity, a null
            // photo, an unknown stub id or an out-of-range slot index all lead to the toast.
            boolean error = true;
            if (a != null && a.isFinishing() == false && photoObject != null && a.collageData != null) {
                if (this.replaceTemplate) {
                    // Remove template object at the same index and insert photo
                    PhotoStubObject stub = (PhotoStubObject) a.collageData.findById(a.targetObjectId);
                    // Fit example: a 200 by 100 stub at scale 1.5 gives bounds of 300 by 150, and
                    // the photo's scale comes from computeFitScale against those bounds. The photo
                    // also takes the stub's position, z-order, rotation and flip.
                    if (stub != null) {
                        // Calclate scale to fit size
                        float boundsWidth = stub.getWidth() * stub.getScaleX();
                        float boundsHeight = stub.getHeight() * stub.getScaleY();
                        float scale = BitmapUtils.computeFitScale(boundsWidth, boundsHeight,
                                photoObject.getWidth(), photoObject.getHeight());
                        // Set position and scale
                        photoObject.setX(stub.getX());
                        photoObject.setY(stub.getY());
                        photoObject.setScale(scale, scale);
                        photoObject.setZIndex(stub.getZIndex());
                        photoObject.setRotation(stub.getRotation());
                        photoObject.setIsFlip(stub.isFlip());

                        // Bounds
                        photoObject.setTemplateV2(true);
                        // The template-v2 marks record the stub's bounds, trim id and frame id;
                        // onFilterReady uses the bounds to refit the photo after trimming.
                        photoObject.setTemplateV2Rect(new PointF(boundsWidth, boundsHeight));
                        photoObject.setTemplateV2TrimId(stub.getTrimId());
                        photoObject.setTemplateV2FrameId(stub.getFrameId());

                        // Clone photo for trim
                        // The trim fragment edits a copy. The original photo and the stub are
                        // parked in pendingTrim, and the stub stays on the canvas until
                        // onFilterReady swaps them. If the user closes the trim instead,
                        // onTrimEditFinished drops pendingTrim and the stub remains.
                        PhotoObject newOne = PhotoObject.copy(photoObject);
                        if (newOne != null) {
                            a.pendingTrim = new PendingTrim();
                            a.pendingTrim.photo = photoObject;
                            a.pendingTrim.stub = stub;
                            a.trimMode = true;
                            // Show fragment
                            CollageEditTrimFragment fragment = CollageEditTrimFragment.newInstance();
                            fragment.setPhotoObject(newOne);
                            a.getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragment_overlay, fragment)
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commitAllowingStateLoss();
                            error = false;
                        }
                        else {
                            // A failed copy is reported as out-of-memory in the toast below.
                            StateHolder.setValue(this.errorCause, 4);
                            error = true;
                        }
                    }
                    else {
                        error = true;
                    }
                }
                else {
                    TemplateObject template = a.collageData.getTemplate();
                    // On the non-replace path, targetObjectId is an index into the template's
                    // photo layouts, and the size check keeps it inside the list before the cast
                    // to int.
                    List<TemplateLayout.TemplatePhotoLayout> layouts = template.getTemplatePhotoLayout();
                    if (layouts != null && layouts.size() > a.targetObjectId) {
                        // Set layout
                        TemplateLayout.TemplatePhotoLayout layout = layouts.get((int) a.targetObjectId);
                        // The photo is bound to the slot in both directions — the photo gets its
                        // layout and the template gets the photo — and is added with two scale
                        // modifiers.
                        photoObject.setTemplate(layout);
                        // Add photo to template object
                        template.setPhotoObject(layout, photoObject);

                        // Animation
                        AnimationScaleModifier beginModifier = new AnimationScaleModifier(
                                80, 1, 1, 0.8f, 0.8f, 100);
                        AnimationScaleModifier endModifier = new AnimationScaleModifier(
                                80, 0.8f, 0.8f, 1, 1);

                        // Add to object
                        photoObject.addModifier(beginModifier);
                        photoObject.addModifier(endModifier);
                        photoObject.setUpdateing(true);
                        a.collageData.addObject(photoObject);

                        // Push modify instead of put
                        CollageAction action = CollageAction.createModifyAction(photoObject);
                        // A MODIFY action is pushed rather than PUT, so undo does not remove the
                        // photo from its slot.
                        a.actionHistory.push(action);

                        // Start update anim
                        a.canvas.startUpdate();
                        error = false;
                    }
                }
            }

            // Finished?
            if (error) {
                // Show message
                String message = CameranCollage.getAppContext().getString(
                        this.errorCause.isFourState() ? R.string.out_of_memory : R.string.error);
                Toast.makeText(
                        CameranCollage.getAppContext(),
                        CameranCollage.getAppContext().getString(R.string.add_photo_failed, message),
                        Toast.LENGTH_SHORT).show();
                // Reset counter!
                if (a != null && a.isFinishing() == false) {
                    // The counter is reset only while the activity is alive.
                    a.loadCounter.reset();
                }
            }
        }

        @Override
        protected void onPostExecute(PhotoObject result) {
            onPhotoLoaded(result);
        }

    }

    /*
     * アルバム背景ロードTask
     */
    private static class LoadBackgroundTask extends AsyncTask<Void, Integer, BgObject> {

        /** アクティビティ */
        WeakReference<CollageEditActivity> activity;
        /** タスク条件 */
        String galleryPath;
        /** エラー原因 */
        StateHolder errorCause;

        /** スクリーンサイズ */
        private int canvasWidth;
        private int canvasHeight;

        /*
         * コンストラクタ
         */
        public LoadBackgroundTask(CollageEditActivity host, String galleryPath) {
            // Loads a gallery image picked for the background (use_mode 1) into a BgObject of the
            // captured canvas size. onBackgroundLoaded pushes the previous background for undo and
            // installs the new one, or shows the failure toast.
            this.activity = new WeakReference<CollageEditActivity>(host);
            this.galleryPath = galleryPath;
            this.errorCause = new StateHolder(0);
        }

        @Override
        protected void onPreExecute() {
            // The canvas size is captured on the UI thread, and the background is then built at
            // that size.
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                return;
            }

            // Save state
            this.canvasWidth = a.canvas.getCanvasWidth();
            this.canvasHeight = a.canvas.getCanvasHeight();
        }

        @Override
        protected BgObject doInBackground(Void... params) {
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                return null;
            }

            long collageId = a.collageData.getCollageId();
            // A storage row is inserted first; its id names the copied or downloaded source and
            // becomes the background's id.
            long objectId = a.collageStorage.insertCollageItem(collageId, 8);

            // Resolove source file path (If it is network image, make local file)
            String srcPath = CollageEditActivity.resolveSourcePath(collageId, objectId, this.galleryPath);

            // Get src image size
            Point size = BitmapUtils.getImageSize(srcPath);
            if (size == null) {
                return null;
            }

            // Calculate scale for move
            int srcWidth = size.x;
            int srcHeight = size.y;
            float scale = BitmapUtils.computeFitScale(
                    PhotoObject.DEFAULT_LOAD_SIZE, PhotoObject.DEFAULT_LOAD_SIZE,
                    srcWidth, srcHeight);
            if (scale > 1.0f) {
                scale = 1.0f;
            }
            Bitmap bitmap = BitmapUtils.loadSampledBitmap(srcPath,
                    (int) (srcWidth * scale), (int) (srcHeight * scale), this.errorCause);
            // Check failed
            if (BitmapUtils.isInvalid(bitmap)) {
                return null;
            }

            // Orientation
            int orientation = BitmapUtils.getImageOrientation(srcPath);
            if (orientation > 0) {
                Bitmap dest = BitmapUtils.rotateBitmap(bitmap, orientation, this.errorCause);
                BitmapUtils.recycleReplaced(bitmap, dest);
                bitmap = dest;
                if (BitmapUtils.isInvalid(bitmap)) {
                    return null;
                }
            }

            // Create bg object
            BgObject bg = BgObject.newObject(this.canvasWidth,
                    this.canvasHeight, bitmap,
                    BgObject.BG_ID_GALLERY, "", scale, srcPath);
            // Check null
            if (bg == null) {
                Logger.logError(TAG, "BgObject new failed");
                return null;
            }

            // Set id
            bg.setId(objectId);
            return bg;
        }

        /*
         * Start
         */
        public void start() {
            if (Build.VERSION.SDK_INT > 12) {
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
            else {
                execute();
            }
        }

        /*
         * Add loaded background
         */
        public void onBackgroundLoaded(BgObject bgObject) {
            CollageEditActivity a = this.activity.get();
            if (a != null) {
                // Only one background load runs at a time, so pending is set to 0 rather than
                // decremented.
                a.loadCounter.pending = 0;
            }
            // A gone activity, a failed load or a released model all end in the failure toast; the
            // counter is reset only while the activity is alive.
            if (a == null
                    || a.isFinishing()
                    || bgObject == null
                    || a.collageData == null) {

                // Show message
                String message = CameranCollage.getAppContext().getString(
                        this.errorCause.isFourState() ? R.string.out_of_memory : R.string.error);
                Toast.makeText(
                        CameranCollage.getAppContext(),
                        CameranCollage.getAppContext().getString(R.string.add_photo_failed, message),
                        Toast.LENGTH_SHORT).show();
                // Reset counter!
                if (a != null && a.isFinishing() == false) {
                    a.loadCounter.reset();
                }
                return;
            }
            // 以前のBGを記録
            a.actionHistory.push(CollageAction.createBackgroundAction(a.collageData.getBackground()));
            // Set background
            a.collageData.setBackground(bgObject);
        }

        @Override
        protected void onPostExecute(BgObject result) {
            onBackgroundLoaded(result);
        }

    }

    /*
     * コラージュ保存ロジック
     */
    private static class SaveCollageTask extends AsyncTask<Void, Integer, Boolean> {

        /** アクティビティ */
        WeakReference<CollageEditActivity> activity;
        /** フラグ */
        boolean shareAfterSave;
        /** エラー原因 */
        StateHolder errorCause;

        /** スクリーンサイズ */
        private int canvasWidth;
        private int canvasHeight;
        private boolean isSquare;

        /*
         * コンストラクタ
         */
        public SaveCollageTask(CollageEditActivity host, boolean shareAfterSave) {
            // Saves the collage. onPreExecute locks the UI with busy and a loading dialog that
            // cannot be cancelled, doInBackground renders the JPEG and writes the model, and
            // onSaveDone clears busy and either opens ShareActivity or sets the result and closes
            // through the canvas.
            this.activity = new WeakReference<CollageEditActivity>(host);
            this.shareAfterSave = shareAfterSave;
            this.errorCause = new StateHolder(0);
        }

        @Override
        protected void onPreExecute() {
            // The menu and overlays are closed first, so an open text editor drops an untouched
            // label. The canvas size and shape are then captured on the UI thread for rendering
            // and analytics.
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                return;
            }

            // Hide menu
            if (a.footerMenuFragment.isMenuShown()) {
                a.footerMenuFragment.collapseMenu(false);
            }
            // Dismiss all overlay
            a.dismissOverlay();

            // Set busy
            a.busy = true;
            // Show loading dialog
            LoadingDialogFragment loadingFragment = LoadingDialogFragment.newInstance();
            loadingFragment.setCancelable(false);
            FragmentTransaction transaction = a.getSupportFragmentManager().beginTransaction();
            transaction.add(loadingFragment, LoadingDialogFragment.TAG);
            transaction.commitAllowingStateLoss();

            // Canvas
            this.canvasWidth = a.canvas.getCanvasWidth();
            this.canvasHeight = a.canvas.getCanvasHeight();
            // Square or rect
            this.isSquare = a.canvas.isSquare();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                return false;
            }

            // Render canvas to collage data
            String saveTo = CollageStore.getCollageJpgPath(a.collageData.getCollageId());
            // Rendering and the data save must both succeed; either failure returns false and
            // leaves both dirty flags set, so back still prompts to save.
            if (a.collageStorage.renderCollageToFile(a.collageData,
                    saveTo, this.canvasWidth, this.canvasHeight, this.errorCause) == false) {
                return false;
            }

            // Save collage data
            if (a.collageStorage.saveCollage(a.collageData) == false) {
                return false;
            }
            // Set flag false
            a.collageData.setDirty(false);
            // Both dirty flags are cleared only after a successful write.
            a.dirty = false;

            // Remove old bitmap from cache
            BitmapCache.remove(saveTo);
            // Delete draft
            a.collageStorage.deleteDraftItems(a.collageData.getCollageId());
            // Save completed
            if (a.isNewCollage) {
                // The cached bitmap for the JPEG path is removed and the draft items deleted. The
                // brand's make count rises only on the first save of a new collage, and
                // isNewCollage then becomes false, so a later discard removes only drafts.
                a.collageStorage.incrementMakeCount(a.collageData.getCollageData().getName());
            }
            a.isNewCollage = false;

            // GA
            for (CollageObject object : a.collageData.getObjects()) {
                // Usage events for each object type; they do not affect the result.
                if (object instanceof LabelTextObject) {
                    LabelTextObject text = (LabelTextObject) object;
                    AnalyticsTracker.sendEvent("canvas_text", "use_text_font", text.getFontName(), null);
                    AnalyticsTracker.sendEvent("canvas_text", "use_label", text.getLabelName(), null);
                    int textLength = (text.getText() != null ? text.getText() : "").length();
                    AnalyticsTracker.sendEvent("canvas_text", "use_char_num", String.valueOf(textLength), null);
                }
                else if (object instanceof StampObject) {
                    AnalyticsTracker.sendEvent(
                            "canvas_stamp", "use_stamp", ((StampObject) object).getStampName(), null);
                }
                else if (object instanceof BgObject) {
                    BgObject b = (BgObject) object;
                    String bgName;
                    // The background name is by_photo or by_gallery for user images and the asset
                    // name otherwise, with _square appended on a square canvas.
                    if (b.getBgId() == BgObject.BG_ID_PHOTO) {
                        bgName = "by_photo";
                    }
                    else if (b.getBgId() == BgObject.BG_ID_GALLERY) {
                        bgName = "by_gallery";
                    }
                    else {
                        bgName = b.getBgName();
                    }
                    if (this.isSquare) {
                        bgName += "_square";
                    }
                    AnalyticsTracker.sendEvent(
                            "canvas_background", "use_background", bgName, null);
                }
                else if (object instanceof TemplateObject) {
                    TemplateObject t = (TemplateObject) object;
                    AnalyticsTracker.sendEvent("canvas_template",
                            "use_template", t.getTemplateName(), null);
                }
                else if (object instanceof PhotoObject) {
                    PhotoObject p = (PhotoObject) object;
                    List<PhotoObject.Filter> filters = p.getFilters();
                    if (filters != null) {
                        for (PhotoObject.Filter filter : filters) {
                            if (filter instanceof FrameFilter) {
                                FrameFilter frame = (FrameFilter) filter;
                                BrandAsset asset = frame.getBrandAssetEntity();
                                AnalyticsTracker.sendEvent("canvas_photo",
                                        "use_frame", asset.getFileName(), null);
                            }
                            else if (filter instanceof ImageFilter) {
                                ImageFilter image = (ImageFilter) filter;
                                CCImageFilterGroup.FilterType type = CCImageFilterGroup.type(image.getFilter());
                                if (type != null) {
                                    AnalyticsTracker.sendEvent("canvas_photo",
                                            "use_filter", type.toString(), null);
                                }
                            }
                            else if (filter instanceof TrimFilter) {
                                TrimFilter trim = (TrimFilter) filter;
                                String name = trim.getTrimImageName();
                                AnalyticsTracker.sendEvent("canvas_photo",
                                        "use_shape", name, null);
                            }
                        }
                    }
                }
            }
            LayoutInfo layout = a.collageData.getLayoutInfo();
            if (layout != null) {
                AnalyticsTracker.sendEvent("canvas_layout",
                        "use_layout", layout.getLayoutId(), null);
            }
            if (this.isSquare) {
                AnalyticsTracker.sendEvent("canvas", "use_square", "", null);
            }
            else {
                AnalyticsTracker.sendEvent("canvas", "use_rect", "", null);
            }
            // A null photo list is logged as "0".
            List<PhotoObject> photos = a.collageData.getPhotos();
            AnalyticsTracker.sendEvent("canvas_photo", "use_photo_num",
                    photos != null ? String.valueOf(photos.size()) : "0", null);
            return true;
        }

        /*
         * Start
         */
        public void start() {
            // Above API level 12 the save runs on the thread pool rather than the serial executor.
            if (Build.VERSION.SDK_INT > 12) {
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
            else {
                execute();
            }
        }

        /*
         * On save complete
         */
        public void onSaveDone(Boolean result) {
            // busy is cleared even when the model has since been released; only then is the
            // loading dialog looked up and dismissed.
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                return;
            }

            // Unset busy
            a.busy = false;
            if (a.collageData == null) {
                return;
            }
            // Hide loading dialog
            Fragment fragment = a.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
            if (fragment != null && fragment instanceof LoadingDialogFragment) {
                ((LoadingDialogFragment) fragment).dismissAllowingStateLoss();
            }
            // エラー処理
            if (result == false) {
                // Show message
                String message = CameranCollage.getAppContext().getString(
                        this.errorCause.isFourState() ? R.string.save_collage_failed_oom
                                : R.string.save_collage_failed_error);
                // On failure the editor stays open with a toast; the out-of-memory variant is
                // chosen from the error holder.
                Toast.makeText(CameranCollage.getAppContext(), message, Toast.LENGTH_SHORT)
                        .show();
            }
            else {
                // Share path: ShareActivity receives the collage id and error value and returns
                // under request code 2, where result code 2 closes the editor.
                if (this.shareAfterSave) {
                    // Show share activity
                    Intent intent = new Intent(a, ShareActivity.class);
                    intent.putExtra("id", a.collageData.getCollageId());
                    intent.putExtra("from", "share");
                    intent.putExtra("extra_errno", this.errorCause.value);
                    a.startActivityForResult(intent, 2);
                    // アニメーション
                    a.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                else {
                    // Clear image cache
                    a.collageStorage.clearImageCache();
                    // Set result
                    Intent intent = new Intent();
                    // Non-share path: the image cache is cleared, RESULT_OK with the error value
                    // goes back to the caller, and startPendingCallback leads to onComplete, which
                    // finishes the activity.
                    intent.putExtra("extra_errno", this.errorCause.value);
                    a.setResult(RESULT_OK, intent);
                    // また入れたくないので
                    a.canvas.startPendingCallback(a);
                    a.slideHeaderOut();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveDone(result);
        }
    }

    /*
     * コラージュ破棄タスク
     */
    private static class DiscardCollageTask extends AsyncTask<Void, Integer, Boolean> {

        /* Activity */
        WeakReference<CollageEditActivity> activity;
        /**
         * Receives isNewCollage from the caller: true deletes the whole collage, false deletes
         * only its draft items.
         */
        boolean keepDraft;

        /*
         * コンストラクタ
         */
        public DiscardCollageTask(CollageEditActivity host, boolean keep) {
            // Throws away unsaved work in doInBackground and then closes the editor through the
            // canvas pending callback; onPreExecute first sets busy and closes the overlays.
            this.activity = new WeakReference<CollageEditActivity>(host);
            this.keepDraft = keep;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                // Returns true even when the activity is gone; onDiscardDone then does nothing.
                return true;
            }

            // Discard collage data from database
            if (this.keepDraft) {
                a.collageStorage.deleteCollage(a.collageData.getCollageId());
            }
            else {
                a.collageStorage.deleteDraftItems(a.collageData.getCollageId());
            }
            // Clear image cache
            a.collageStorage.clearImageCache();
            return true;
        }

        /*
         * Start
         */
        public void start() {
            if (Build.VERSION.SDK_INT > 12) {
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
            else {
                execute();
            }
        }

        /*
         * On delete complete
         */
        public void onDiscardDone(Boolean result) {
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                return;
            }
            // busy is cleared before closing, and the canvas callback then ends in onComplete.
            a.busy = false;
            // また入れたくないので
            a.canvas.startPendingCallback(a);
            a.slideHeaderOut();
        }

        @Override
        protected void onPreExecute() {
            // Sets busy so back, undo and the save prompt are ignored while the discard runs.
            CollageEditActivity a = this.activity.get();
            if (a == null || a.isFinishing()) {
                return;
            }

            // Set busy
            a.busy = true;
            // Dismiss overlay
            a.dismissOverlay();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDiscardDone(result);
        }

    }
}

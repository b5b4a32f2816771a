/*
 * Shows a brand's collage starting choices: a square and a rectangular free-layout canvas, then
 * the brand's downloaded templates paired two per row, and opens the collage editor for the one
 * picked. onCreate loads the brand from the intent and builds the list. If some of the brand's
 * assets are not downloaded, it also lays a BrandLoadingFragment overlay on top, and that
 * fragment's callbacks rebuild the list. Picking a template reads its JSON and collects the
 * materials it uses that are not yet downloaded. It then either opens the editor at once or runs a
 * BrandAssetDownloader behind a progress dialog, whose listener callbacks open the editor on
 * success. The resumed and pendingError flags hold back error dialogs until the screen is in
 * front.
 */
package jp.co.solnevan.mtl.camerancollage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.async.BrandAssetDownloader;
import jp.co.solnevan.mtl.camerancollage.async.WorkerPool;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.app.AnalyticsTracker;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.app.JsonUtils;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.fragment.BrandLoadingFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.BrandLoadingFragment.LoadingCallback;
import jp.co.solnevan.mtl.camerancollage.photos.BitmapCache;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialCreateCollageFragment.TemplateSelectListener;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateCollageActivity extends BaseActivity
        implements LoadingCallback, BrandAssetDownloader.DownloadListener, TemplateSelectListener {
    private static final String TAG = CreateCollageActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private CollageAdapter adapter;
    /**
     * Brand whose choices are listed; onCreate finishes the activity when it cannot be loaded, and
     * populateList skips work while it is null.
     */
    private BrandCatalog brandEntity;
    /**
     * Created only when a picked template needs materials downloaded; onDestroy detaches its
     * listener so later callbacks are not delivered here.
     */
    private BrandAssetDownloader templateDownloader;
    /**
     * Template picked in selectItem; it must stay set while the download runs because onSuccess
     * reads its JSON again and getTemplateKey uses its file name.
     */
    private BrandAsset templateEntity;
    /**
     * Non-null from show until its dismiss listener runs; onProgress and dismissProgressDialog
     * check for null before touching it.
     */
    private ProgressDialog progressDialog;
    /**
     * True between onResume and onPause; dialogs are only built while it is true.
     */
    private boolean resumed;
    /**
     * Set when the download-failed message could not be shown because the screen was paused;
     * onResume shows the message and clears it.
     */
    private boolean pendingError;
    /**
     * True while the brand loading overlay is attached; while it is set, back presses are ignored
     * and the tutorial is not started.
     */
    private boolean overlayVisible;

    /**
     * Returns the text of the asset's JSON file, not a path. For location 1 it reads through
     * FileUtils.readAssetFile, and for any other location through readFileToString. A null entity
     * gives null, which callers treat as empty and skip.
     */
    private String buildMaterialPath(BrandAsset entity) {
        String json = null;
        if (entity != null) {
            String materialJsonPath = entity.getLocationPrefix() + entity.buildPath("", "json");
            if (entity.getLocation() == 1)
                json = FileUtils.readAssetFile(materialJsonPath);
            else
                json = FileUtils.readFileToString(materialJsonPath);
        }

        return json;
    }

    /**
     * テンプレートコラージュを開く
     */
    private void openTemplateCollage(String json) {
        // The event label is the picked template's file name, or "" when no template entity is
        // set.
        AnalyticsTracker.sendEvent("canvas", "push_template", getTemplateKey(), null);

        CollageStore collageStore = new CollageStore();
        // The id returned by importTemplateJson is what the editor receives as collage_id, so the
        // editor opens this stored collage instead of a blank brand canvas.
        long id = collageStore.importTemplateJson(json);
        Intent intent = new Intent(CreateCollageActivity.this, CollageEditActivity.class);
        intent.putExtra("collage_id", id);
        // Template starts send frag 2 and start_type 2, while the free-layout starts in selectItem
        // send frag 1 with brand_id and a canvas shape.
        intent.putExtra("frag", 2);
        intent.putExtra("start_type", 2);
        startActivity(intent);
        // 新しい画面が出てきたらこの画面を破棄する
        finish();
    }

    private void selectItem(String type, String key) {
        // A pick arriving after this screen has begun finishing, for example a second tap after an
        // editor was already started, is dropped, so no second editor is launched.
        if (isFinishing()) {
            Logger.logDebug(TAG, "selectItem finished");
            return;
        }

        // select square
        if ("square".equals(type)) {
            AnalyticsTracker.sendEvent("canvas", "push_rect", "start", null);

            Intent intent = new Intent(this, CollageEditActivity.class);
            intent.putExtra("frag", 1);
            intent.putExtra("brand_id", brandEntity.getId());
            intent.putExtra("canvas_is_square", true);
            startActivity(intent);
            // 新しい画面が出てきたらこの画面を破棄する
            finish();
        }
        // select rect
        else if ("rect".equals(type)) {
            AnalyticsTracker.sendEvent("canvas", "push_square", "start", null);

            Intent intent = new Intent(this, CollageEditActivity.class);
            intent.putExtra("frag", 1);
            intent.putExtra("brand_id", brandEntity.getId());
            intent.putExtra("canvas_is_square", false);
            startActivity(intent);
            // 新しい画面が出てきたらこの画面を破棄する
            finish();
        }
        // select template
        else if (("templateV2".equals(type) || "templateV3".equals(type)) && !TextUtils.isEmpty(key)) {
            BrandAssetDao brandAssetDao = new BrandAssetDao();
            // templateV2 looks up asset type 6 and templateV3 type 7, the same mapping
            // CollageTags.typeKeyOf uses to build these keys.
            templateEntity = brandAssetDao.findByName(brandEntity.getKeyStr(),
                    "templateV2".equals(type) ? 6 : 7, key);

            String json = buildMaterialPath(templateEntity);
            // A missing template entity or unreadable JSON file gives empty text, and the pick is
            // then ignored without any message.
            if (!TextUtils.isEmpty(json)) {
                // parseMaterials returns only referenced assets that exist and are not yet
                // downloaded, so an empty list means everything is already on the device.
                List<BrandAsset> assetList = parseMaterials(json);
                // no material download
                if (assetList == null || assetList.size() <= 0) {
                    openTemplateCollage(json);
                }
                // start material download
                else {
                    final BrandAssetDownloader.BrandAssetPaths paths = new BrandAssetDownloader.BrandAssetPaths();
                    paths.loadFrom(brandEntity);
                    // The downloader reports back through this activity's DownloadListener
                    // methods: onProgress, onSuccess, onCancel and onFailure.
                    templateDownloader = new BrandAssetDownloader(CameranCollage.getAppContext(),
                            paths, assetList, this);
                    templateDownloader.execute();

                    // Show dialog
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.dialog_message_download_material_for_template));
                    // The maximum is the number of assets, so the fraction passed to onProgress
                    // maps straight to a count; for example, 4 assets at 0.5 shows 2.
                    progressDialog.setMax(assetList.size());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Not cancelable, so back or outside taps cannot hide the dialog while the
                    // download keeps running; only the Cancel button ends it early.
                    progressDialog.setCancelable(false);
                    progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is dismissed before the download is cancelled.
                                    // When the downloader then calls onCancel,
                                    // dismissProgressDialog finds it no longer showing and does
                                    // nothing.
                                    dialog.dismiss();
                                    if (templateDownloader != null)
                                        templateDownloader.cancel();
                                }
                            });
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing the field stops onProgress from updating a dismissed
                            // dialog.
                            progressDialog = null;
                        }
                    });
                    progressDialog.show();
                }
            }
        }
    }

    /**
     * Walks the template JSON's "items" array and looks up each referenced asset. A bg item is
     * found by its "id" as type 3, and a stamp by "id" as type 1. A text item is found by its
     * "label" as type 4, but only when the label is above 0. A photo_stub is found by frameId with
     * frameBrandKeyStr as type 2, only when the id is above 0 and the key is non-empty. Other item
     * types are skipped.
     */
    private List<BrandAsset> parseMaterials(String json) {
        List<BrandAsset> list = new ArrayList<>();
        BrandAssetDao brandAssetDao = new BrandAssetDao();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray ar = root.getJSONArray("items");
            if (ar != null && ar.length() > 0) {
                for (int i = 0; i < ar.length(); ++i) {
                    JSONObject item = ar.getJSONObject(i);
                    String type = item.getString("type");
                    // Only assets that are found and not yet downloaded are added; already
                    // downloaded ones are left out of the download.
                    if (type.equals("bg")) {
                        BrandAsset entity = brandAssetDao.findAsset(item.getString("brandKeyStr"),
                                3, item.getInt("id"));
                        if (entity != null && !entity.isDownloaded())
                            list.add(entity);
                    } else if (type.equals("stamp")) {
                        BrandAsset entity = brandAssetDao.findAsset(item.getString("brandKeyStr"),
                                1, item.getInt("id"));
                        if (entity != null && !entity.isDownloaded())
                            list.add(entity);
                    } else if (type.equals("text")) {
                        String brandKeyStr = item.getString("brandKeyStr");
                        int label = item.getInt("label");
                        if (label > 0) {
                            BrandAsset entity = brandAssetDao.findAsset(brandKeyStr,
                                    4, label);
                            if (entity != null && !entity.isDownloaded())
                                list.add(entity);
                        }
                    } else if (type.equals("photo_stub")) {
                        int id = JsonUtils.optInt(item, "frameId", 0);
                        String brandKeyStr = JsonUtils.optString(item, "frameBrandKeyStr", "");
                        if (id > 0 && !TextUtils.isEmpty(brandKeyStr)) {
                            BrandAsset entity = brandAssetDao.findAsset(brandKeyStr,
                                    2, id);
                            if (entity != null && !entity.isDownloaded())
                                list.add(entity);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * True only when the template JSON has canvasSize "square". Empty or null JSON, a parse error
     * or a missing key all land in the catch and count as rectangular.
     */
    private boolean isSquareCanvas(BrandAsset entity) {
        String json = buildMaterialPath(entity);
        try {
            JSONObject root = new JSONObject(json);
            return root.getString("canvasSize").equals("square");

        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Unlike showDownloadFailed, this message is simply dropped when the screen is not resumed.
     */
    private void showErrorDialog(String msg) {
        if (resumed) {
            new AlertDialog.Builder(this)
                          .setMessage(msg)
                          .setPositiveButton(R.string.ok, null)
                          .create()
                          .show();
        }
    }

    /**
     * データを更新する
     */
    private void populateList() {
        // Overlay callbacks can arrive after the activity has begun finishing or after onDestroy
        // has cleared the adapter, so the rebuild is skipped then.
        if(isFinishing() || brandEntity == null || adapter == null) {
            Logger.logError(TAG, "loadData already activity finishing!");
            return;
        }

        // The list is rebuilt from scratch each time: a free-layout title, one free-layout row,
        // then, only if templates exist, a template title and template rows of two. For example, 5
        // templates give rows (1,2), (3,4) and (5, empty), so 6 items in all.
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        /*
         * 1. Free layout
         */
        TitleItem s = new TitleItem();
        s.iconRes = R.drawable.title_freelayout;
        s.description = getString(R.string.free_layout_desc);
        items.add(s);

        // add a row for layouts
        FreeLayoutItem itemSquare = new FreeLayoutItem();
        itemSquare.squareIcon = R.drawable.img_template_list_free_layout_square;
        // Keys are "type&name"; on a click the adapter splits "square&square" back into type
        // "square" and key "square" for selectItem.
        itemSquare.leftKey = CollageTags.joinKeys("square", "square");
        // Free-layout sides are not highlighted, so bindRow gives them no thumb background, while
        // template sides get one.
        itemSquare.leftHighlighted = false;
        itemSquare.leftSquare = true;
        itemSquare.rectIcon = R.drawable.img_template_list_free_layout_rect;
        itemSquare.rightKey = CollageTags.joinKeys("rect", "rect");
        itemSquare.rightHighlighted = false;
        itemSquare.rightSquare = false;
        itemSquare.dividerVisible = false;
        items.add(itemSquare);

        /*
         * 2. Template layout
         */
        final List<BrandAsset> templates = loadTemplateMaterials();
        if (templates != null && templates.size() > 0) {
            TitleItem r = new TitleItem();
            r.iconRes = R.drawable.title_template;
            r.description = getString(R.string.template_desc);
            items.add(r);

            TemplateRowItem row = null;
            for (BrandAsset templateInfo : templates) {
                // A new row starts after each completed pair; template rows show a divider while
                // the free-layout row does not.
                if (row == null) {
                    row = new TemplateRowItem();
                    row.dividerVisible = true;
                }

                if (row.leftEntity == null) {
                    row.leftEntity = templateInfo;
                    row.leftKey = CollageTags.joinKeys(CollageTags.typeKeyOf(templateInfo), templateInfo.getName());
                    row.leftHighlighted = true;
                    // The template's JSON file is read again here to learn its shape, which picks
                    // the row's layout through getItemViewType.
                    row.leftSquare = isSquareCanvas(templateInfo);
                }
                else {
                    row.rightEntity = templateInfo;
                    row.rightKey = CollageTags.joinKeys(CollageTags.typeKeyOf(templateInfo), templateInfo.getName());
                    row.rightHighlighted = true;
                    row.rightSquare = isSquareCanvas(templateInfo);
                    items.add(row);
                    row = null;
                }
            }
            // With an odd count the last row keeps a null rightEntity, which bindRow hides. Its
            // rightSquare stays at the default true, so the layout chosen depends only on the left
            // template's shape.
            if (row != null)
                items.add(row);
        }
        // setItems swaps the list reference, and notifyDataSetChanged then rebinds every row.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void showInterstitialAd() {
        // Starts the create-collage tutorial, not an ad. It runs only when TutorialManager says it
        // has not been shown, the overlay is gone and at least two templates are downloaded.
        if (!TutorialManager.isCreateCollageShown() && !overlayVisible) {
            List<BrandAsset> templateList = loadTemplateMaterials();
            if (templateList != null && templateList.size() >= 2) {
                // The first two templates are the left and right of the first template row,
                // because both come from loadTemplateMaterials in the same order. The tutorial
                // passes their shapes and reports button presses to onTemplateSelected.
                TutorialManager.showCreateCollage(this,
                        isSquareCanvas(templateList.get(0)), isSquareCanvas(templateList.get(1)),
                        this);
            }
        }
    }

    private void showDownloadFailed() {
        // When paused, the message is deferred through pendingError instead of being lost, and
        // onResume shows it.
        if (resumed) {
            new AlertDialog.Builder(this)
                          .setMessage(getString(R.string.dialog_message_material_downlaod_failed, brandEntity.getName()))
                          .setPositiveButton(R.string.ok, null)
                          .create()
                          .show();
        }
        else
            pendingError = true;
    }

    private void removeOverlayFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_overlay);
        if (fragment != null)
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Any exception from dismissing, for instance once the dialog's window is gone, is
            // ignored.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    // override methods
    //////////////////////////////////////////////////////////////////
    @Override
    public void onLoadingComplete() {
        // All three overlay callbacks clear the flag, remove the overlay and rebuild the list so
        // any newly downloaded templates appear; only a complete load goes on to the tutorial.
        overlayVisible = false;
        removeOverlayFragment();
        populateList();
        showInterstitialAd();
    }

    @Override
    public void onLoadingCancel() {
        // A cancelled brand load is reported with the same download-failed message as a failure.
        overlayVisible = false;
        removeOverlayFragment();
        populateList();
        showDownloadFailed();
    }

    @Override
    public void onLoadingFailure() {
        overlayVisible = false;
        removeOverlayFragment();
        populateList();
        showDownloadFailed();
    }

    @Override
    public void onProgress(float progress) {
        if (progressDialog != null) {
            // The fraction is scaled by the maximum and truncated; for example, 0.7 with a maximum
            // of 4 gives 2.8, shown as 2.
            int value = (int) (progressDialog.getMax() * progress);
            progressDialog.setProgress(value);
        }
    }

    @Override
    public void onSuccess() {
        // The template JSON is read again from templateEntity. If it is empty the editor is not
        // opened and only the dialog goes away, leaving this screen in place.
        String json = buildMaterialPath(templateEntity);
        if (!TextUtils.isEmpty(json))
            openTemplateCollage(json);

        // The dialog is dismissed 100 ms after the editor is started. new Handler() binds to the
        // calling thread's looper, so this callback must run on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        }, 100);
    }

    @Override
    public void onCancel() {
        dismissProgressDialog();
    }

    @Override
    public void onFailure() {
        dismissProgressDialog();
        // The no-signal message goes through showErrorDialog, so it is lost if the screen is
        // paused at that moment.
        showErrorDialog(getString(R.string.dialog_message_error_no_signal));
    }

    @Override
    public void onTemplateSelected(int buttonType) {
        String type = null;
        String key = null;
        // Tutorial buttons 1 and 2 open the square and the rect free layout.
        if (buttonType == 1) {
            type = "square";
            key = "square"; // use square
        }
        else if (buttonType == 2) {
            type = "rect";
            key = "rect";
        }
        else if (buttonType == 3
                || buttonType == 4) {

            // Buttons 3 and 4 map to the left and right of the first template row. The tutorial
            // only runs with two or more templates, so that row has both sides. For example, a
            // left key "templateV3&name" gives type "templateV3" and key "name".
            TemplateItem templateItem = adapter.findTemplateRow();

            if (templateItem != null) {
                String itemKey = buttonType == 3 ? templateItem.leftKey
                        : templateItem.rightKey;
                type = CollageTags.extractBrandKey(itemKey);
                key = CollageTags.extractSizeKey(itemKey);
            }
        }

        // With no template row, or an unknown button, type stays null and nothing is opened.
        if (!TextUtils.isEmpty(type))
            selectItem(type, key);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading overlay or the tutorial is on screen, so neither is
        // left half done.
        if (!overlayVisible && !TutorialManager.isCreateCollageVisible(this))
            super.onBackPressed();
    }

    //////////////////////////////////////////////////////////////////
    // override android methods
    //////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");
        setContentView(R.layout.activity_create_collage);
        Intent intent = getIntent();
        if (intent == null) {
            Logger.logError(TAG, "onCreate getIntent() return null");
            finish();
        }
        else {
            // Clears any loading fragment already attached before a new one may be added below.
            BrandLoadingFragment.dismiss(getSupportFragmentManager());

            // Set title typeface
            TextView titleView = (TextView) findViewById(R.id.textView_create_collage_title);
            titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
            // Load data
            BrandDao brandDao = new BrandDao();
            BrandAssetDao brandAssetDao = new BrandAssetDao();
            // A missing extra gives id 0; when no brand is found for the id, the activity finishes
            // without building the list.
            long id = intent.getLongExtra("extra_brand_id", 0);
            brandEntity = brandDao.getBrandById(id);
            if (brandEntity == null) {
                Logger.logError(TAG, "onCreate brandEntity null");
                finish();
            }
            else {
                // The brand's asset list is only built when the brand reports itself available.
                if (brandEntity.isAvailable())
                    brandEntity.buildAssetList();

                // ******************************************
                // RecyclerView
                // ******************************************
                adapter = new CollageAdapter();
                adapter.setOnTemplateClickListener(new CollageAdapter.OnTemplateClickListener() {
                    @Override
                    public void onTemplateClick(String type, String key) {
                        selectItem(type, key);
                    }
                });

                recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                // The layout manager is given the application context rather than the activity.
                LinearLayoutManager layoutManager = new LinearLayoutManager(CameranCollage.getAppContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                layoutManager.scrollToPosition(0);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);

                recyclerView.setAdapter(adapter);

                // The overlay is added when any of the brand's assets are not downloaded. Setting
                // overlayVisible also makes the showInterstitialAd call below skip the tutorial
                // until onLoadingComplete.
                if (brandAssetDao.hasNotDownloaded(brandEntity.getKeyStr())) {
                    BrandLoadingFragment fragment = BrandLoadingFragment.newInstance(brandEntity.getKeyStr(), this);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_overlay,
                                    fragment, BrandLoadingFragment.TAG)
                            .commitAllowingStateLoss();
                    overlayVisible = true;
                }
                // When the brand is ready and busy and its index.html file exists,
                // CollageAdsActivity is started with that file's URL.
                if (brandEntity.isReady() && brandEntity.isBusy()
                        && FileUtils.fileExists(StorageUtils.getIndexHtmlPath(brandEntity.getKeyStr()))) {

                    String url = StorageUtils.getIndexFileUrl(brandEntity.getKeyStr());
                    Intent intentAds = new Intent(this, CollageAdsActivity.class);
                    intentAds.putExtra("extra_path", url);
                    startActivity(intentAds);

                    // Clearing ready and saving the brand stops the next onCreate from starting
                    // CollageAdsActivity again until the flag is set once more.
                    brandEntity.setReady(false);
                    brandDao.saveBrand(brandEntity);
                }

                // The list is filled at once from what is already downloaded, even under the
                // overlay; the overlay callbacks rebuild it later.
                populateList();
                showInterstitialAd();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches listeners and drops references so late clicks or download callbacks do not
        // reach this destroyed activity.
        ClickGuard.release(findViewById(R.id.activity_root));

        recyclerView = null;
        if (adapter != null) {
            adapter.setOnTemplateClickListener(null);
            adapter = null;
        }
        if (templateDownloader != null) {
            templateDownloader.setListener(null);
            templateDownloader = null;
        }

        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (pendingError) {
            showDownloadFailed();
            pendingError = false;
        }
    }

    /**
     * Marker base for list rows; getItemViewType treats any row that is not a TemplateItem as a
     * header.
     */
    static class ListItem {
    }

    static class TitleItem extends ListItem {
        int iconRes;
        String description;
    }

    /**
     * Base for two-cell rows. The shape flags default to square and pick one of four row layouts,
     * and the keys are what a click hands back to selectItem.
     */
    static class TemplateItem extends ListItem {
        // key format (type&name)
        String leftKey;
        boolean leftHighlighted;
        String rightKey;
        boolean rightHighlighted;
        boolean dividerVisible;
        // whether left/right source canvas is square size or not
        boolean leftSquare = true, rightSquare = true;
    }

    /**
     * A null entity means that side of the row is empty and hidden.
     */
    static class TemplateRowItem extends TemplateItem {
        BrandAsset leftEntity;
        BrandAsset rightEntity;
    }

    /**
     * Icons are drawable resources; an icon of 0 leaves that side hidden.
     */
    static class FreeLayoutItem extends TemplateItem {
        int squareIcon;
        int rectIcon;
    }

    /**
     * Returns "" when no template is picked, so analytics always gets a non-null label.
     */
    private String getTemplateKey() {
        String key = "";
        if (templateEntity != null) {
            key = templateEntity.getFileName();
        }
        return key;
    }

    /**
     * Downloaded templates of type 7 come first, then type 6. brandEntity must be set before this
     * is called.
     */
    private List<BrandAsset> loadTemplateMaterials() {
        BrandAssetDao brandAssetDao = new BrandAssetDao();
        List<BrandAsset> templates = new ArrayList<>();
        templates.addAll(brandAssetDao.findDownloaded(brandEntity.getKeyStr(), 7));
        templates.addAll(brandAssetDao.findDownloaded(brandEntity.getKeyStr(), 6));
        return templates;
    }

    //================================================================
    //
    // inner class
    //
    //================================================================
    private static class CollageTags {

        /**
         * Only types 6 and 7 have a key; any other type, or null, gives "", which selectItem would
         * not match.
         */
        public static String typeKeyOf(BrandAsset entity) {
            String key = "";

            if (entity != null) {
                int type = entity.getType();
                if (type == 6)
                    key = "templateV2";
                else if (type == 7)
                    key = "templateV3";
            }

            return key;
        }

        public static String joinKeys(String type, String name) {
            return type + "&" + name;
        }

        public static String extractBrandKey(String key) {
            String brandKey = "";
            
            if (!TextUtils.isEmpty(key)) {
                String[] parts = key.split("&");
                if (parts != null && parts.length >= 1) {
                    brandKey = parts[0];
                }
            }
            
            return brandKey;
        }

        public static String extractSizeKey(String key) {
            String sizeKey = "";
            
            if (!TextUtils.isEmpty(key)) {
                String[] parts = key.split("&");
                if (parts != null && parts.length >= 2) {
                    sizeKey = parts[1];
                }
            }
            
            return sizeKey;
        }
    }

    /**
     * Adapter for the choice list; the adapter itself is the click listener of every cell image,
     * and each image's String tag carries that cell's "type&name" key.
     */
    private static class CollageAdapter extends RecyclerView.Adapter<CollageAdapter.ItemViewHolder> implements View.OnClickListener {
        private List<ListItem> items = new ArrayList<ListItem>();
        private OnTemplateClickListener clickListener;

        @Override
        public CollageAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder holder = createRow(parent, viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            bindRow(holder, position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Title rows get the header type; two-cell rows get a type from their shapes. For
            // example, a square left with a rectangular right gives VIEW_TYPE_LSQUARE_RRECT (2).
            ListItem item = items.get(position);
            int type = VIEW_TYPE_HEADER;

            if (item instanceof TemplateItem) {
                TemplateItem templateItem = (TemplateItem) item;
                if (templateItem.leftSquare && templateItem.rightSquare)
                    type = VIEW_TYPE_LSQUARE_RSQUARE;
                else if (!templateItem.leftSquare && !templateItem.rightSquare)
                    type = VIEW_TYPE_LRECT_RRECT;
                else if (templateItem.leftSquare)
                    type = VIEW_TYPE_LSQUARE_RRECT;
                else
                    type = VIEW_TYPE_LRECT_RSQUARE;
            }

            return type;
        }

        public static final int VIEW_TYPE_HEADER = 0;
        public static final int VIEW_TYPE_LRECT_RRECT = 1;
        public static final int VIEW_TYPE_LSQUARE_RRECT = 2;
        public static final int VIEW_TYPE_LRECT_RSQUARE = 3;
        public static final int VIEW_TYPE_LSQUARE_RSQUARE = 4;

        /**
         * Thumbnail job for a template cell. execute decodes the template's PNG into BitmapCache,
         * and onComplete takes it from the cache and shows it only if the view still belongs to
         * this job.
         */
        private static class ThumbnailLoader implements WorkerPool.Job {
            WeakReference<ImageView> imageRef;
            BrandAsset entity;
            String key;
            String cacheKey;
            public ThumbnailLoader(ImageView imageView, String key, BrandAsset entity) {
                this.imageRef = new WeakReference<ImageView>(imageView);
                this.entity = entity;
                this.key = key;
                // The constructor clears the old image and tags the view with this job's key. If
                // the holder is rebound to another template, that rebind retags the view and
                // onComplete of this older job then skips it.
                imageView.setImageDrawable(null);
                if (imageView.getDrawable() != null) imageView.getDrawable().setCallback(null);
                imageView.setTag(this.key);
                // The cache key is the brand key plus the file name, so the same template shares
                // one cached bitmap across rebinds.
                cacheKey = this.entity.getKeyStr() + entity.getFileName();
            }

            @Override
            public void execute() {
                // The view is held weakly so a queued job does not keep it alive; once it is gone,
                // the job does no work.
                ImageView imageView = imageRef.get();
                if (imageView == null) return;
                Bitmap bitmap = BitmapCache.get(cacheKey);
                if (bitmap == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    ScreenInfo screenInfo = ScreenInfo.getInstance();
                    options.inPreferredConfig = screenInfo.getConfig(true);
                    // Decode settings come from ScreenInfo: its pixel config and its layout mode
                    // as the subsampling factor.
                    options.inSampleSize = screenInfo.getLayoutMode();

                    String bitmapPath = entity.getLocationPrefix() + entity.buildPath("", "png");
                    // Location 1 decodes through decodeAssetBitmap and location 2 from a file; any
                    // other location gives no bitmap and nothing is cached.
                    if (entity.getLocation() == 1)
                        bitmap = BitmapUtils.decodeAssetBitmap(bitmapPath, options, null);
                    else if (entity.getLocation() == 2)
                        bitmap = BitmapUtils.decodeFile(bitmapPath, options, null);

                    if (bitmap != null) {
                        // Wide bitmaps are scaled down to the asset's resolution and never up; for
                        // example, a resolution of 300 with a 600-pixel-wide bitmap gives a ratio
                        // of 0.5.
                        float scaleRatio = (float) entity.getResolution() / bitmap.getWidth();
                        if (scaleRatio < 1.0f) {
                            final Bitmap tmp = bitmap;
                            bitmap = BitmapUtils.scaleBitmap(tmp, scaleRatio,  null);
                            BitmapUtils.recycleReplaced(tmp, bitmap);
                        }
                        if (bitmap != null) {
                            BitmapCache.put(cacheKey, bitmap);
                        }
                    }
                }
            }

            @Override
            public void onComplete() {
                // Shows the cached bitmap only if it is valid, the view still exists and the
                // view's tag still equals this job's key.
                if (TextUtils.isEmpty(cacheKey)) return;
                Bitmap bitmap = BitmapCache.get(cacheKey);
                ImageView img = imageRef.get();
                if (BitmapUtils.isInvalid(bitmap) || img == null) return;
                Object imageTag = img.getTag();
                if (imageTag != null && imageTag instanceof String) {
                    if (key.equals(imageTag)) {
                        img.setImageBitmap(bitmap);
                    }
                }
            }
        }

        interface OnTemplateClickListener {
            void onTemplateClick(String type, String key);
        }

        public void setItems(List<ListItem> items) {
            this.items = items;
        }

        public void setOnTemplateClickListener(OnTemplateClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Shared base so createRow can return either holder kind from one method.
         */
        static class  ItemViewHolder extends RecyclerView.ViewHolder {
            public ItemViewHolder(View itemView) {
                super(itemView);
            }
        }

        static final class HeaderViewHolder extends ItemViewHolder {
            ImageView headerImage;
            TextView headerText;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                headerImage = (ImageView) itemView.findViewById(R.id.imageView_header_label);
                headerText = (TextView) itemView.findViewById(R.id.textView_header_desc);
                // Header text is set to 10dip on screens that ScreenInfo does not treat as large.
                if (!ScreenInfo.getInstance().isLargeScreen())
                    headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
            }
        }

        static final class TemplateViewHolder extends ItemViewHolder {
            View leftLayout;
            ImageView leftImage;
            View rightLayout;
            ImageView rightImage;
            View divider;

            public TemplateViewHolder(View itemView) {
                super(itemView);
                leftLayout = itemView.findViewById(R.id.layout_left_content);
                leftImage = (ImageView) itemView.findViewById(R.id.imageView_left_content);
                rightLayout = itemView.findViewById(R.id.layout_right_content);
                rightImage = (ImageView) itemView.findViewById(R.id.imageView_right_content);
                divider = itemView.findViewById(R.id.imageView_divider);
            }
        }

        /**
         * The casts rely on createRow having built a holder matching getItemViewType: headers for
         * title rows, template holders for all two-cell rows.
         */
        public void bindRow(final ItemViewHolder holder, int position) {
            ListItem listItem = items.get(position);
            if (listItem instanceof TitleItem) {
                TitleItem item = (TitleItem) listItem;
                HeaderViewHolder header = (HeaderViewHolder) holder;
                header.headerImage.setImageResource(item.iconRes);
                header.headerText.setText(item.description);
            }
            else if (listItem instanceof FreeLayoutItem) {
                TemplateViewHolder vh = (TemplateViewHolder) holder;
                FreeLayoutItem item = (FreeLayoutItem) listItem;
                // Both sides are hidden first because holders are reused, then only the sides with
                // an icon are shown again.
                vh.leftLayout.setVisibility(View.GONE);
                vh.rightLayout.setVisibility(View.GONE);
                vh.divider.setVisibility(item.dividerVisible ? View.VISIBLE : View.GONE);

                if (item.squareIcon != 0) {
                    vh.leftLayout.setVisibility(View.VISIBLE);
                    vh.leftLayout.setBackgroundResource(item.leftHighlighted ?
                            R.drawable.template_thumb_background : 0);
                    // The tag is the key that onClick splits into type and key.
                    vh.leftImage.setTag(item.leftKey);
                    vh.leftImage.setImageResource(item.squareIcon);
                }
                if (item.rectIcon != 0) {
                    vh.rightLayout.setVisibility(View.VISIBLE);
                    vh.rightLayout.setBackgroundResource(item.rightHighlighted ?
                            R.drawable.template_thumb_background : 0);
                    vh.rightImage.setTag(item.rightKey);
                    vh.rightImage.setImageResource(item.rectIcon);
                }
            }
            else if (listItem instanceof TemplateRowItem) {
                TemplateViewHolder vh = (TemplateViewHolder) holder;
                TemplateRowItem item = (TemplateRowItem) listItem;
                vh.divider.setVisibility(item.dividerVisible ? View.VISIBLE : View.GONE);
                // Hidden before the checks so a reused holder never shows a side left over from
                // its previous row.
                vh.leftLayout.setVisibility(View.GONE);
                vh.rightLayout.setVisibility(View.GONE);

                if (item.leftEntity != null) {
                    vh.leftLayout.setVisibility(View.VISIBLE);
                    vh.leftLayout.setBackgroundResource(item.leftHighlighted ?
                            R.drawable.template_thumb_background : 0);
                    // The thumbnail loads through WorkerPool; the ThumbnailLoader constructor also
                    // sets the image's tag to the key, which is what onClick reads.
                    WorkerPool.enqueue(new ThumbnailLoader(vh.leftImage, item.leftKey, item.leftEntity));
                }
                if (item.rightEntity != null) {
                    vh.rightLayout.setVisibility(View.VISIBLE);
                    vh.rightLayout.setBackgroundResource(item.rightHighlighted ?
                            R.drawable.template_thumb_background : 0);
                    WorkerPool.enqueue(new ThumbnailLoader(vh.rightImage, item.rightKey, item.rightEntity));
                }
            }
        }

        /**
         * Header rows get a header holder; the four two-cell layouts differ only in which cell is
         * square and share TemplateViewHolder.
         */
        public ItemViewHolder createRow(ViewGroup parent, int viewType) {
            View view = null;
            boolean isTemplate = true;

            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_create_collage_header, parent, false);
                    isTemplate = false;
                    break;
                case VIEW_TYPE_LRECT_RRECT:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_create_collage_lrect_rrect, parent, false);
                    break;
                case VIEW_TYPE_LSQUARE_RRECT:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_create_collage_lsquare_rrect, parent, false);
                    break;
                case VIEW_TYPE_LRECT_RSQUARE:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_create_collage_lrect_rsquare, parent, false);
                    break;
                case VIEW_TYPE_LSQUARE_RSQUARE:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_create_collage_lsquare_rsquare, parent, false);
                    break;
            }

            ItemViewHolder holder;
            if (isTemplate) {
                // Every cell image in every row shares this adapter as its click listener, and the
                // view's tag tells the cells apart.
                view.findViewById(R.id.imageView_left_content).setOnClickListener(this);
                view.findViewById(R.id.imageView_right_content).setOnClickListener(this);
                holder = new TemplateViewHolder(view);
            }
            else {
                holder = new HeaderViewHolder(view);
            }
            return holder;
        }

        /**
         * Checks for TemplateRowItem, not TemplateItem, so the free-layout row, which is also a
         * TemplateItem, is skipped. Returns null when there are no templates.
         */
        public TemplateItem findTemplateRow() {
            TemplateItem result = null;
            for (ListItem item : items) {
                if (item instanceof TemplateRowItem) {
                    result = (TemplateItem) item;
                    break;
                }
            }
            return result;
        }

        @Override
        public void onClick(View v) {
            // Views without a String tag are ignored; the listener is null after onDestroy, so
            // clicks then do nothing.
            Object tag = v.getTag();
            if (tag != null && tag instanceof String) {
                String brandKey = CollageTags.extractBrandKey((String) tag);
                String templateKey = CollageTags.extractSizeKey((String) tag);
                if (clickListener != null) {
                    clickListener.onTemplateClick(brandKey, templateKey);
                }
            }
        }
    }
}

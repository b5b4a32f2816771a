/*
 * Stores collages in the SQLite tables 'collage', 'collage_items', 'collage_items_temp' and
 * 'collage_counts', keeps their images as files under the app files directory, and rebuilds them
 * as a CollageObjectManager. Saving goes through saveCollageItems, which turns each object into a
 * row with a type code (4, 8, 10, 11, 20, 21). It then either rewrites the temp table or updates
 * the committed rows and deletes files no longer used. loadCollageInternal reads those rows back
 * in zindex order and rebuilds the objects, their bitmaps and their filters. Template JSON can be
 * imported into a new draft collage and exported from committed rows. All database work locks on
 * the shared dbHelper.
 */
package jp.co.solnevan.mtl.camerancollage.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.CollageEditActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.app.AppUtils;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.app.JsonUtils;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.app.StateHolder;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.collage.BaseTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.BgObject;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.DateTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.LayoutInfo;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoLayout;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoStubObject;
import jp.co.solnevan.mtl.camerancollage.collage.StampObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateBgObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateLayout;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateObject;
import jp.co.solnevan.mtl.camerancollage.collage.TextColor;
import jp.co.solnevan.mtl.camerancollage.collage.TrimImages;
import jp.co.solnevan.mtl.camerancollage.collage.TrimObject;
import jp.co.solnevan.mtl.camerancollage.collage.TrimPath;
import jp.co.solnevan.mtl.camerancollage.collage.filter.FrameFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.ImageFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.TrimFilter;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.CollageData;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.state.FontRecord;
import jp.co.solnevan.mtl.camerancollage.task.CollectionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method that touches the database wraps its work in synchronized (dbHelper). Calls through
 * this store, and through any other code that locks the same helper object, therefore run one at a
 * time across threads. File work such as copying, deleting and rendering happens partly outside
 * that lock.
 */
public class CollageStore {

    private static final String TAG = CollageStore.class.getSimpleName();

    /**
     * Evaluated once at class initialisation from the application context, so the app context must
     * already be available the first time this class is touched. Each collage gets '<id>.jpg' and
     * a directory '<id>' under this path, as built by getCollageJpgPath and getCollageDirPath.
     */
    public static final String COLLAGE_DIR = CameranCollage.getAppContext()
            .getFilesDir()
            + "/collage";

    /**
     * Scratch area shared by load, save and render. It holds the 'default_bg' file and the
     * per-item 'display_<id>.png' images, and clearImageCache empties its .jpg and .png files.
     */
    public static final String TMP_DIR = COLLAGE_DIR + "/tmp";

    /**
     * Projection for the collage list. Only identity, key string, version and draft flag are read,
     * so listCollages never fills the layout or template fields.
     */
    private static final String[] LIST_COLUMNS = new String[] {
            "_id", "keyStr", "version", "draft"
    };

    /**
     * Projection for a single collage. findCollageEntity reads all of these columns and maps each
     * one onto a CollageData setter.
     */
    private static final String[] DETAIL_COLUMNS = new String[] {
            "_id", "keyStr", "version", "draft", "layoutId", "layoutFrameRatio",
            "templateId", "photoIds", "canvasWidth", "canvasHeight"
    };

    private static final String[] COUNT_COLUMNS = new String[] {
            "keyStr", "makeCount", "shareCount"
    };

    /**
     * Also serves as the lock object for every database operation in this class. It is set once in
     * the constructor and never replaced, so the lock identity stays stable.
     */
    private CollageDatabase dbHelper = null;

    private Context context = null;

    /**
     * Out-parameter for saveCollageWithHolder. After a temp save it receives the comma-separated
     * photo id string built for the layout or template slots.
     */
    public static class PhotoIdsHolder {

        public String photoIds;
    }

    /**
     * The context and helper must be set before anything else because createDefaultBgFile and all
     * later queries depend on them. mkdirs on TMP_DIR also creates COLLAGE_DIR when it is missing,
     * so later per-collage directories and files have a parent.
     */
    public CollageStore() {
        context = CameranCollage.getAppContext();
        dbHelper = CollageDatabase.getInstance(context);

        File tmpDir = new File(TMP_DIR);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        createDefaultBgFile(context);
    }

    /**
     * For example, collage 42 renders to '<COLLAGE_DIR>/42.jpg'; deleteCollage removes this same
     * path.
     */
    public static String getCollageJpgPath(long collageId) {
        return COLLAGE_DIR + "/" + collageId + ".jpg";
    }

    /**
     * Directory holding a committed collage's copied display PNGs ('<itemId>.png').
     * saveCollageItems prunes it against the objects still present.
     */
    public static String getCollageDirPath(long collageId) {
        return COLLAGE_DIR + "/" + collageId;
    }

    /**
     * Writes the bundled asset 'bg_none.jpg' into TMP_DIR/default_bg only when that file is
     * absent, so the work happens once per install or after the file is deleted. I/O failures are
     * swallowed; renderCollageToFile then falls back to a flat colour when it cannot decode the
     * file.
     */
    private void createDefaultBgFile(Context context) {
        File bgFile = new File(TMP_DIR + "/" + "default_bg");
        if (!bgFile.exists()) {
            FileOutputStream out = null;
            InputStream in = null;
            try {
                in = context.getResources().getAssets().open("bg_none.jpg");
                // The asset is decoded and then re-encoded as JPEG at quality 100 rather than
                // copied byte for byte. The result is a file BitmapUtils.decodeFile can read
                // later.
                Bitmap bmp = BitmapFactory.decodeStream(in);
                out = new FileOutputStream(bgFile);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                // The output stream is closed in finally so the file handle is released whether
                // compress succeeded or threw. A failure to close is ignored, like the other I/O
                // errors here.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
                FileUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is. Item 7 maps to
     * '<TMP_DIR>/display_7.png', and load and save both rely on this exact name to find an item's
     * edited image.
     */
    private String getDisplayImagePath(long collageItemId) {
        return TMP_DIR
                + String.format(Locale.US, "/display_%d.png", collageItemId);
    }

    /**
     * Creates a placeholder row for a new item so the object can take its database id before any
     * real values exist. The row is a draft with zero geometry, empty text and trim path, and
     * srcScale 1.0. The returned id is the row id from SQLiteDatabase.insert, which is -1 if the
     * insert fails. Later saves only update rows by _id, so an item must be inserted here first to
     * be persisted.
     */
    public long insertCollageItem(long collageId, int type) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("collageId", collageId);

            values.put("version", 0);

            values.put("type", type);

            // A draft value of 1 keeps the row out of committed reads (collectSrcPaths,
            // exportTemplateJson, non-temp loads) until a save writes draft 0. deleteDraftCollages
            // and deleteDraftItems also clear such rows.
            values.put("draft", 1);

            values.put("zindex", 0);

            values.put("x", 0);

            values.put("y", 0);

            values.put("offsetX", 0);

            values.put("offsetY", 0);

            values.put("centerX", 0);

            values.put("centerY", 0);

            values.put("width", 0);

            values.put("height", 0);

            values.put("scaleX", 0);

            values.put("scaleY", 0);

            values.put("rotation", 0);

            values.put("brandId", 0);

            values.put("textData", "");

            values.put("fontId", 0);

            values.put("colorId", 0);

            values.put("frameId", 0);

            values.put("trimId", 0);

            values.put("trimPath", "");

            values.put("imageFilterId", 0);

            // srcScale starts at 1.0 rather than 0 because loading multiplies image sizes by it; a
            // zero would give zero-sized trim masks.
            values.put("srcScale", 1.0f);

            values.put("flip", 0);

            long collageItemId = db.insert("collage_items", null, values);

            return collageItemId;
        }
    }

    /**
     * Returns only committed collages, newest first by _id, with id, name, version and draft set.
     * An empty table yields an empty list, never null.
     */
    public List<CollageData> listCollages() {
        List<CollageData> results = new ArrayList<CollageData>();

        synchronized (dbHelper) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // The 'draft <> 1' filter hides collages that are still being created, for example
                // those made by createBrandCollage before a final save.
                cursor = db.query("collage", LIST_COLUMNS, "draft <> 1", null,
                        null, null, "_id DESC");

                // 取得したデータを配列に詰める
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndexOrThrow("_id");

                    int nameIndex = cursor.getColumnIndexOrThrow("keyStr");

                    int versionIndex = cursor.getColumnIndexOrThrow("version");

                    int draftIndex = cursor.getColumnIndexOrThrow("draft");

                    do {
                        CollageData collage = new CollageData();
                        collage.setId(cursor.getLong(idIndex));
                        collage.setName(cursor.getString(nameIndex));
                        // The 'version' column is carried in the kind field of CollageData,
                        // matching how createBrandCollage stores the app version code through
                        // setKind.
                        collage.setKind(cursor.getInt(versionIndex));
                        collage.setDraft(cursor.getInt(draftIndex) == 1);
                        results.add(collage);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return results;
    }

    /**
     * Loads committed state: the entity from the 'collage' table and only draft=0 rows from
     * 'collage_items'. Returns null when the collage row does not exist.
     */
    public CollageObjectManager loadCollage(long mCollageId,
            CollageEditActivity.LoadCounter loadCounter) {
        return loadCollageInternal(mCollageId, loadCounter, false, null);
    }

    /**
     * Loads the in-progress state from 'collage_items_temp', using the given entity when it is
     * non-null, otherwise the stored one. Display PNGs already in TMP_DIR are preferred over
     * re-decoding source photos.
     */
    public CollageObjectManager loadCollageFromEntity(long mCollageId,
                                                      CollageEditActivity.LoadCounter loadCounter, CollageData entity) {
        return loadCollageInternal(mCollageId, loadCounter, true, entity);
    }

    /**
     * Creates and inserts a draft collage row named after the brand key and stamped with the
     * current app version code. It returns a manager bound to it. The id comes from the insert in
     * saveCollageEntity, because the entity's id is 0 at that point.
     */
    public CollageObjectManager createBrandCollage(String brandKeyStr) {
        CollageObjectManager newCollageObjectManager = new CollageObjectManager();

        CollageData newCollageEntity = new CollageData();
        newCollageEntity.setName(brandKeyStr);
        newCollageEntity.setDraft(true);
        int version = AppUtils.getAppVersionCode(CameranCollage.getAppContext().getPackageName());
        newCollageEntity.setKind(version);

        // Must run before the directory is created, because the directory name is the id assigned
        // by this insert.
        saveCollageEntity(newCollageEntity);

        newCollageObjectManager.setCollageData(newCollageEntity);

        // The per-collage image directory is created up front so a later committed save can copy
        // display PNGs into it.
        File imgDir = new File(COLLAGE_DIR, String.valueOf(newCollageEntity.getId()));
        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }

        return newCollageObjectManager;
    }

    /**
     * Reads one collage row by _id and returns null when none matches. The id is concatenated into
     * the selection, which is fine here because it is a long.
     */
    public CollageData findCollageEntity(long collageId) {
        String selection = "_id=" + collageId;

        synchronized (dbHelper) {
            Cursor cursor = null;
            CollageData entity = null;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.query(
                        "collage",
                        DETAIL_COLUMNS,
                        selection,
                        null,
                        null,
                        null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {

                    int kindIndex = cursor.getColumnIndexOrThrow("version");

                    int nameIndex = cursor.getColumnIndexOrThrow("keyStr");

                    int draftIndex = cursor.getColumnIndexOrThrow("draft");

                    int layoutIdIndex = cursor.getColumnIndexOrThrow("layoutId");

                    int ratioIndex = cursor.getColumnIndexOrThrow("layoutFrameRatio");

                    int templateIdIndex = cursor.getColumnIndexOrThrow("templateId");

                    int photoIdsIndex = cursor.getColumnIndexOrThrow("photoIds");

                    int canvasWidthIndex = cursor.getColumnIndexOrThrow("canvasWidth");

                    int canvasHeightIndex = cursor.getColumnIndexOrThrow("canvasHeight");

                    entity = new CollageData();
                    entity.setId(collageId);
                    entity.setName(cursor.getString(nameIndex));
                    entity.setKind(cursor.getInt(kindIndex));
                    entity.setDraft(cursor.getInt(draftIndex) == 1);
                    // The column-to-field mapping is unusual and load depends on it. layoutId goes
                    // to path, templateId to modifiedTime, and the photoIds string to templateIds.
                    // loadCollageInternal reads them back through getPath, getModifiedTime and
                    // getTemplateIds, so any change must keep both sides aligned.
                    entity.setPath(cursor.getString(layoutIdIndex));
                    entity.setRatio(cursor.getFloat(ratioIndex));
                    entity.setModifiedTime(cursor.getLong(templateIdIndex));
                    entity.setTemplateIds(cursor.getString(photoIdsIndex));
                    entity.setCanvasWidth(cursor.getInt(canvasWidthIndex));
                    entity.setCanvasHeight(cursor.getInt(canvasHeightIndex));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return entity;
        }
    }

    /**
     * Appends the _id and srcPath of every committed item of one collage to the given lists, in
     * query order. Either list may be null to skip collecting it. The lists are not cleared first,
     * so existing entries stay.
     */
    public void collectSrcPaths(long collageId, List<Long> itemIds, List<String> srcPaths) {
        synchronized (dbHelper) {
            Cursor cursor = null;

            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // 編集中のものは取得しないので、ここはdraft=0のみ取得
                String selection = "collageId=" + collageId + " AND draft = 0";

                cursor = db.query(
                        "collage_items",
                        null,
                        selection,
                        null,
                        null, null, null);

                // 取得したデータを配列に詰める
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndexOrThrow("_id");
                    int srcPathIndex = cursor.getColumnIndexOrThrow("srcPath");

                    do {
                        if (itemIds != null) {
                            itemIds.add(cursor.getLong(idIndex));
                        }

                        if (srcPaths != null) {
                            srcPaths.add(cursor.getString(srcPathIndex));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /*
     * コレージュの保存
     */
    public boolean saveCollage(CollageObjectManager collageObjectManager) {
        // Committed save: updates the collage row and the item rows and deletes files in the
        // collage directory that are no longer referenced.
        return saveCollageItems(collageObjectManager, false, null);
    }

    /**
     * Renders every object into one JPEG at outputPath. If the screen is wider than the canvas,
     * the bitmap is enlarged to screen width and everything is drawn through a uniform scale.
     * Returns false only when the destination bitmap cannot be created; otherwise the result of
     * saveBitmap. Drawing errors are reported through state, not the return value.
     */
    public boolean renderCollageToFile(CollageObjectManager collageObjectManager,
            String outputPath,
            int canvasWidth, int canvasHeight,
            StateHolder state) {

        int displayWidth = ScreenInfo.getInstance().getScreenWidth();

        float scale = 1.0f;

        // Worked case: on a 1080-pixel-wide screen with a 640x960 canvas, scale = 1080/640 =
        // 1.6875, so the bitmap becomes 1080x1620. With a canvas at least as wide as the screen,
        // scale stays 1.0 and the size is kept.
        if (displayWidth > canvasWidth) {
            scale = (float) displayWidth / canvasWidth;
            canvasWidth = displayWidth;
            canvasHeight = (int) (canvasHeight * scale);
        }

        Logger.logDebug(TAG, "width: " + canvasWidth + " height:" + canvasHeight + " scale:"
                + scale);

        Bitmap dstBitmap = null;

        // Requests a collection before allocating the large ARGB_8888 bitmap, which takes 4 bytes
        // per pixel, 1080x1620 being about 7 MB.
        System.gc();

        dstBitmap = BitmapUtils.createBitmap(canvasWidth, canvasHeight,
                android.graphics.Bitmap.Config.ARGB_8888, state);

        if (dstBitmap == null) {
            Logger.logError(TAG, "createEmptyBitmap failed");
            return false;
        }

        Canvas canvas = new Canvas(dstBitmap);

        /*
         * Bg/Photoがなにもない場合の背景
         */
        Bitmap bgImage = BitmapUtils.decodeFile(TMP_DIR + "/default_bg", null, state);

        if (bgImage != null) {
            // The default background is stretched to the whole output before the canvas scale is
            // applied, so it uses unscaled bitmap coordinates and always fills the image.
            canvas.drawBitmap(bgImage, new Rect(0, 0, bgImage.getWidth(), bgImage.getHeight()),
                    new RectF(0, 0, canvasWidth, canvasHeight), null);

            BitmapUtils.recycleBitmap(bgImage);
        } else {
            Logger.logError(TAG, "bgimg createBitmap failed");
            // Fallback when default_bg cannot be decoded: a flat fixed ARGB fill, so the output
            // never has transparent areas.
            canvas.drawColor(0xFFFAFAF3);
        }

        // Applied after the background, so only collage objects are drawn in canvas coordinates
        // multiplied by scale; the same scale is also passed to drawWithSrc.
        canvas.scale(scale, scale);

        List<CollageObject> mCollageObjects = collageObjectManager.getObjects();
        StateHolder drawState = new StateHolder(0);

        for (CollageObject collageObject : mCollageObjects) {
            // drawState is reset for each object so an earlier object's error is not mistaken for
            // this one's.
            StateHolder.setValue(drawState, 0);

            collageObject.drawWithSrc(canvas, scale, drawState);

            // 最初に発生した描画エラーを呼び出し元に伝える
            if (state != null && state.isZeroState()) {
                if (!drawState.isZeroState()) {
                    StateHolder.setValue(state, drawState.value);
                }
            }
        }

        boolean saved = BitmapUtils.saveBitmap(dstBitmap, outputPath, Bitmap.CompressFormat.JPEG);

        System.gc();

        return saved;
    }

    /*
     * コレージュの保存
     */
    public boolean saveCollageWithHolder(CollageObjectManager collageObjectManager,
            PhotoIdsHolder holder) {
        // Temp save: replaces every row of collage_items_temp with the current objects and leaves
        // the 'collage' row and the files untouched. When a holder is passed, it also receives the
        // photo id string.
        return saveCollageItems(collageObjectManager, true, holder);
    }

    /*
     * 個別画像の保存
     */
    public boolean savePhotoObjectImage(PhotoObject pObj) {

        // The edited bitmap is written as PNG to the TMP_DIR display path. A later load or
        // committed save picks it up by the same item id.
        String filename = getDisplayImagePath(pObj.getId());

        return BitmapUtils.saveBitmap(pObj.getBitmap(), filename, Bitmap.CompressFormat.PNG);
    }

    /**
     * Removes every draft collage and every draft item across all collages. It does not touch
     * files and does not check that items belong to the deleted collages.
     */
    public void deleteDraftCollages() {
        String deleteDraftSelection = "draft=1";

        String deleteDraftItemsSelection = "draft=1";

        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            db.delete("collage", deleteDraftSelection, null);
            db.delete("collage_items", deleteDraftItemsSelection, null);
        }
    }

    /**
     * Drops only one collage's draft items, leaving its committed rows and its temp rows in place.
     */
    public void deleteDraftItems(long collageId) {
        String selection = "collageId=" + collageId + " AND draft=1";

        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            db.delete("collage_items", selection, null);
        }
    }

    /**
     * Rebuilds a manager from the stored entity plus item rows. First it sets up layout or
     * template restoration from the entity. Then it walks the item rows in zindex order, builds
     * one object per known type, counts failures in loadCounter instead of aborting, and finally
     * attaches layout slots and sorts. Rows whose type is not listed in the switch are ignored.
     */
    private CollageObjectManager loadCollageInternal(long collageId, CollageEditActivity.LoadCounter loadCounter, boolean isTemp,
                                   CollageData tmpEntity) {
        // In temp mode a supplied entity wins and the database is consulted only when it is null;
        // committed mode always reads the database.
        CollageData entity = isTemp ? (tmpEntity != null ? (tmpEntity) : (findCollageEntity(collageId)))
                : findCollageEntity(collageId);
        if (entity == null) {
            return null;
        }

        BrandAssetDao brandDao = new BrandAssetDao();

        CollageObjectManager collageObjectManager = new CollageObjectManager();
        collageObjectManager.setCollageData(entity);

        int[] colorList = TextColor.getColorList(context);

        FontStore fontDao = new FontStore();

        PhotoObject[] layoutPhotoObjects = null;
        boolean isRestoreLayout = false;
        boolean isRestoreTemplate = false;
        // This array comes from the photoIds column via setTemplateIds in findCollageEntity. Each
        // element is an item id, or -1 or 0 for an empty slot, in slot order.
        long[] templates = collageObjectManager.getCollageData().getTemplateIds();
        String layoutId = collageObjectManager.getCollageData().getPath();
        float ratio = collageObjectManager.getCollageData().getRatio();
        // Layout mode needs both a slot list and a non-empty layoutId. It is marked restored
        // immediately, even if PhotoLayout has no rectangles for that id, which also blocks
        // template restoration below.
        if (templates != null && !"".equals(layoutId)) {
            LayoutInfo layoutinfo = new LayoutInfo();
            layoutinfo.setLayoutId(layoutId);
            layoutinfo.setFrameWidthRatio(ratio);
            collageObjectManager.setLayoutInfo(layoutinfo);
            isRestoreLayout = true;

            // The slot array is sized by the layout's rectangle count, so template indices beyond
            // that count cannot be placed. An empty or null rectangle list leaves
            // layoutPhotoObjects null, and photos are then added without slot assignment.
            List<Rect> layoutRect = PhotoLayout.getLayoutRect(layoutId);
            if (layoutRect != null) {
                if (!layoutRect.isEmpty()) {
                    layoutPhotoObjects = new PhotoObject[layoutRect.size()];
                    Arrays.fill(layoutPhotoObjects, null);
                }
                isRestoreLayout = true;
            }
        }

        long modifiedTime = collageObjectManager.getCollageData().getModifiedTime();
        // Template restore uses the templateId column (read back as modifiedTime) as a brand asset
        // id. It runs only when no layout was restored and the id is not -1. Collages written by
        // saveCollageEntity alone carry 0 here.
        if (templates != null && !isRestoreLayout && modifiedTime != -1) {
            // テンプレートレイアウトからテンプレート復元処理
            BrandAsset asset = brandDao.findById(modifiedTime);
            if (asset != null) {
                Bitmap bg = brandDao.decodeBitmap(asset);
                if (bg != null) {
                    TemplateObject templateObject = TemplateObject.newObjecft(
                            modifiedTime, asset.getFileName(), bg);
                    Bitmap addImage = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.add_template);
                    List<TemplateLayout.TemplatePhotoLayout> list = TemplateLayout.getTemplateLayout(asset
                            .getName());

                    templateObject.setTemplatePhotoLayout(list);
                    // Each template slot gets a placeholder at z 2, 3, 4 and so on, and the
                    // template image is placed above them. With three slots, index ends at 3 and
                    // the template gets z = 2 + 3*2 = 8.
                    int index = 0;
                    for (TemplateLayout.TemplatePhotoLayout layout : list) {
                        TemplateBgObject p = TemplateBgObject.newObject(layout,
                                addImage);
                        collageObjectManager.addObject(p);
                        p.setZIndex(2 + index++);
                    }

                    collageObjectManager.addObject(templateObject);
                    templateObject.setZIndex(2 + (index * 2));
                    isRestoreTemplate = true;
                }
            }
        }

        String srcDir = getCollageDirPath(collageId);

        // Temp rows are all taken regardless of draft; committed loads skip draft rows, so items
        // created but never saved stay hidden.
        String selection = "collageId=" + collageId;
        if (!isTemp) {
            selection += " AND draft = 0";
        }

        synchronized (dbHelper) {
            Cursor cursor = null;

            try {
                // The temp table holds whatever the last saveCollageWithHolder wrote. Its rows
                // carry the collageId of that save, and the selection still filters on it.
                String tableName = isTemp ? "collage_items_temp"
                        : "collage_items";

                // Ascending zindex means objects are added bottom to top. sortObjects runs again
                // at the end, so insertion order is not the only guarantee.
                cursor = dbHelper.getReadableDatabase()
                        .query(tableName,
                                null, selection, null, null, null,
                                "zindex ASC");

                // 取得したデータを配列に詰める
                if (cursor != null && cursor.moveToFirst()) {

                    int idIndex = cursor.getColumnIndexOrThrow("_id");

                    int draftIndex = cursor.getColumnIndexOrThrow("draft");

                    int typeIndex = cursor.getColumnIndexOrThrow("type");

                    int zIndex = cursor.getColumnIndexOrThrow("zindex");

                    int xIndex = cursor.getColumnIndexOrThrow("x");

                    int yIndex = cursor.getColumnIndexOrThrow("y");

                    int offsetIndex = cursor.getColumnIndexOrThrow("offsetX");

                    int offsetyIndex = cursor.getColumnIndexOrThrow("offsetY");

                    int centerXIndex = cursor.getColumnIndexOrThrow("centerX");

                    int centerYIndex = cursor.getColumnIndexOrThrow("centerY");

                    int widthIndex = cursor.getColumnIndexOrThrow("width");

                    int heightIndex = cursor.getColumnIndexOrThrow("height");

                    int scaleXIndex = cursor.getColumnIndexOrThrow("scaleX");

                    int scaleYIndex = cursor.getColumnIndexOrThrow("scaleY");

                    int rotationIndex = cursor.getColumnIndexOrThrow("rotation");

                    int brandIdIndex = cursor.getColumnIndexOrThrow("brandId");

                    int textDataIndex = cursor.getColumnIndexOrThrow("textData");

                    int fontIdIndex = cursor.getColumnIndexOrThrow("fontId");

                    int colorIdIndex = cursor.getColumnIndexOrThrow("colorId");

                    int frameIdIndex = cursor.getColumnIndexOrThrow("frameId");

                    int trimIdIndex = cursor.getColumnIndexOrThrow("trimId");

                    int trimPathIndex = cursor.getColumnIndexOrThrow("trimPath");

                    int filterIndex = cursor.getColumnIndexOrThrow("imageFilterId");

                    int srcScaleIndex = cursor.getColumnIndexOrThrow("srcScale");

                    int srcPathIndex = cursor.getColumnIndexOrThrow("srcPath");

                    int textAlignIndex = cursor.getColumnIndexOrThrow("textAlign");

                    int flipIndex = cursor.getColumnIndexOrThrow("flip");

                    // Each iteration either adds one object or hits continue, which inside this
                    // do-while jumps to the moveToNext condition; the row is skipped and the loop
                    // goes on.
                    do {
                        long id = cursor.getLong(idIndex);
                        int type = cursor.getInt(typeIndex);
                        int z = cursor.getInt(zIndex);
                        float x = cursor.getFloat(xIndex);
                        float y = cursor.getFloat(yIndex);
                        float width = cursor.getFloat(widthIndex);
                        float height = cursor.getFloat(heightIndex);
                        float scaleX = cursor.getFloat(scaleXIndex);
                        float scaleY = cursor.getFloat(scaleYIndex);
                        float rotation = cursor.getFloat(rotationIndex);
                        boolean draft = cursor.getInt(draftIndex) == 1;
                        float srcScale = cursor.getFloat(srcScaleIndex);
                        String srcPath = cursor.getString(srcPathIndex);
                        boolean isFlip = cursor.getInt(flipIndex) == 1;

                        // Type codes match those written by saveCollageItems: 4 StampObject, 8
                        // BgObject, 11 LabelTextObject, 10 DateTextObject, 21 PhotoStubObject, 20
                        // PhotoObject.
                        switch (type) {
                            case 4: {
                                // スタンプ
                                long brandId = cursor.getLong(brandIdIndex);
                                BrandAsset asset = brandDao.findById(brandId);
                                // The stamp bitmap is looked up by brand id. A null bitmap counts
                                // as an error and skips the row before the asset's file name is
                                // used.
                                Bitmap bitmap = brandDao.loadBitmap(brandId);
                                if (bitmap == null) {
                                    loadCounter.errors++;
                                    continue;
                                }

                                StampObject newObj = StampObject.newObject(
                                        x, y, bitmap, brandId, asset.getFileName());

                                newObj.setId(id);
                                newObj.setDraft(draft);
                                newObj.setZIndex(z);
                                newObj.setSize(width, height);
                                newObj.setScale(scaleX, scaleY);
                                newObj.setRotation(rotation);
                                newObj.setIsFlip(isFlip);

                                collageObjectManager.addObject(newObj);
                            }
                            break;
                            case 8: {
                                // 背景
                                long brandId = cursor.getLong(brandIdIndex);
                                BgObject newObj = null;

                                // Background rows take one of two sources. Photo or gallery ids
                                // load the user's image from srcPath; any other positive id loads
                                // a library asset. Ids outside both leave newObj null and are
                                // counted as errors.
                                if (brandId == BgObject.BG_ID_PHOTO || brandId == BgObject.BG_ID_GALLERY) {
                                    // 取込み画像
                                    if (!FileUtils.fileExists(srcPath)) {
                                        loadCounter.errors++;
                                        collageObjectManager.removeObject(CollageObject
                                                .newEmptyObject(id));
                                        continue;
                                    }

                                    // loadState records why decoding failed. The same holder is
                                    // passed to the rotation, so a failure there is reported the
                                    // same way.
                                    StateHolder loadState = new StateHolder(0);
                                    Bitmap bitmap = BitmapUtils.loadScaledBitmap(srcPath, srcScale,
                                            loadState);

                                    if (bitmap != null) {
                                        // 画像の回転角度の取得
                                        int degrees = BitmapUtils.getImageOrientation(srcPath);
                                        // 角度があれば回転処理
                                        if (degrees > 0) {
                                            Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(bitmap,
                                                    degrees, loadState);
                                            // 回転したビットマップを差し替え
                                            BitmapUtils.recycleReplaced(bitmap, rotatedBitmap);
                                            bitmap = rotatedBitmap;
                                        }
                                    }

                                    // When the load state reports isFourState, the failure counts
                                    // in loadCounter.outOfMemory; every other failure counts in
                                    // errors. Either way the row is skipped.
                                    if (bitmap == null) {
                                        if (loadState.isFourState()) {
                                            loadCounter.outOfMemory++;
                                            continue;
                                        } else {
                                            loadCounter.errors++;
                                            continue;
                                        }
                                    }

                                    newObj = BgObject.newObject((int) width, (int) height,
                                            bitmap, brandId,
                                            "", srcScale, srcPath);
                                } else if (brandId > 0) {
                                    // ライブラリ画像
                                    BrandAsset asset = brandDao.findById(brandId);

                                    // On a square canvas the asset gets the 'square_' prefix
                                    // before decoding, the same choice importTemplateJson makes
                                    // with its isSquare flag.
                                    if (collageObjectManager.getCanvasWidth() == collageObjectManager
                                            .getCanvasHeight()) {
                                        // 正方形キャンバスの場合
                                        asset.setPrefix("square_");
                                    }
                                    Bitmap bitmap = brandDao.decodeBitmap(asset);
                                    if (bitmap != null) {
                                        newObj = BgObject.newObject((int) width, (int) height,
                                                bitmap, brandId,
                                                asset.getFileName(), 1.0f, "");
                                    }
                                }

                                // Reached by library assets that failed to decode and by brand ids
                                // that fit neither branch; all of these count as errors.
                                if (newObj == null) {
                                    loadCounter.errors++;
                                    continue;
                                }

                                newObj.setId(id);
                                newObj.setZIndex(z);
                                newObj.setDraft(draft);
                                newObj.setSize(width, height);
                                newObj.setScale(scaleX, scaleY);
                                newObj.setRotation(rotation);
                                newObj.setIsFlip(isFlip);

                                collageObjectManager.addObject((CollageObject) newObj);
                            }
                            break;
                            // Label text rows rebuild colour, font and optional label image from
                            // stored ids, then the geometry. initDrawRect is called last, after
                            // text, colour and typeface are set, so the draw rectangle is computed
                            // from the final values.
                            case 11: {
                                // 画像付きテキスト
                                long brandId = cursor.getLong(brandIdIndex);
                                String text = cursor.getString(textDataIndex);
                                int textColorId = cursor.getInt(colorIdIndex);
                                int textAlign = cursor.getInt(textAlignIndex);
                                int textColor;
                                // An out-of-range colour id keeps its stored value via
                                // setTextColor below, but is drawn with a fixed fallback colour.
                                // For example, colorId 99 with a 10-entry list uses the fallback.
                                if (textColorId >= 0 && textColorId < colorList.length) {
                                    textColor = colorList[textColorId];
                                } else {
                                    textColor = 0xFF171717;
                                }

                                // The font name defaults to empty when no record exists;
                                // loadTypefaceById is still called with the same id.
                                long fontId = cursor.getLong(fontIdIndex);
                                String fontName = "";
                                FontRecord fontRecord = fontDao.findById(fontId);
                                if (fontRecord != null) {
                                    fontName = fontRecord.getName();
                                }
                                Typeface mFont = fontDao.loadTypefaceById(fontId);
                                if (text == null) {
                                    text = "";
                                }

                                LabelTextObject newObj;
                                // A brand id of -1 means a text-only label; any other value is
                                // treated as a library label image. A failed bitmap load turns the
                                // row into an error instead of falling back to text only.
                                if (brandId != -1) {
                                    // ライブラリ画像

                                    BrandAsset asset = brandDao.findById(brandId);

                                    Bitmap bitmap = brandDao.loadBitmap(brandId);

                                    if (bitmap != null) {
                                        newObj = LabelTextObject.newObject(x, y, text,
                                                textAlign,
                                                brandId, asset.getFileName(), bitmap);
                                    } else {
                                        newObj = null;
                                    }
                                } else {
                                    newObj = new LabelTextObject(x, y, text, textAlign);
                                }

                                if (newObj == null) {
                                    loadCounter.errors++;
                                    continue;
                                }

                                newObj.setId(id);
                                newObj.setZIndex(z);
                                newObj.setDraft(draft);
                                newObj.setSize(width, height);
                                newObj.setScale(scaleX, scaleY);
                                newObj.setRotation(rotation);
                                newObj.setTextColor(textColorId, textColor);
                                newObj.setTypeface(fontId, mFont, fontName);
                                newObj.initDrawRect();
                                collageObjectManager.addObject(newObj);
                            }
                            break;
                            // Date rows use the same colour and font handling as labels.
                            case 10: {
                                // 日付
                                String text = cursor.getString(textDataIndex);
                                int textColorId = cursor.getInt(colorIdIndex);
                                int textColor;
                                if (textColorId >= 0 && textColorId < colorList.length) {
                                    textColor = colorList[textColorId];
                                } else {
                                    textColor = 0xFF171717;
                                }

                                long fontId = cursor.getLong(fontIdIndex);
                                String fontName = "";
                                FontRecord fontRecord = fontDao.findById(fontId);
                                if (fontRecord != null) {
                                    fontName = fontRecord.getName();
                                }
                                Typeface mFont = fontDao.loadTypefaceById(fontId);
                                if (text == null) {
                                    text = "";
                                }

                                // Date rows are rebuilt as LabelTextObject with align 0. Only type
                                // 10 in the stored row marks their origin.
                                LabelTextObject newObj = new LabelTextObject(x, y, text, 0);

                                newObj.setId(id);
                                newObj.setZIndex(z);
                                newObj.setDraft(draft);
                                newObj.setSize(width, height);
                                newObj.setScale(scaleX, scaleY);
                                newObj.setRotation(rotation);
                                newObj.setTextColor(textColorId, textColor);
                                newObj.setTypeface(fontId, mFont, fontName);
                                newObj.initDrawRect();
                                collageObjectManager.addObject(newObj);
                            }
                            break;
                            // Placeholders are created from geometry alone. A positive trimId then
                            // shapes the stub's bitmap with a mask; otherwise a frame asset, if
                            // frameId resolves, is painted over the stub's own bitmap.
                            case 21: {
                                // プレースホルダー
                                PhotoStubObject newObj = PhotoStubObject.newObject(x, y, width,
                                        height);

                                newObj.setId(id);
                                newObj.setDraft(draft);
                                newObj.setZIndex(z);
                                newObj.setSize(width, height);
                                newObj.setScale(scaleX, scaleY);
                                newObj.setRotation(rotation);
                                newObj.setIsFlip(isFlip);

                                int frameId = cursor.getInt(frameIdIndex);
                                int trimId = cursor.getInt(trimIdIndex);
                                // The mask is stretched into a new bitmap of the stub's width x
                                // height. The TrimFilter output then replaces the stub bitmap. If
                                // either bitmap is missing, the stub keeps its plain bitmap and
                                // trimId stays unset on the object.
                                if (trimId > 0) {
                                    Bitmap bitmap = BitmapUtils.createBitmap(
                                            (int) width, (int) height,
                                            Bitmap.Config.ARGB_8888, null);
                                    Bitmap trimBitmap = TrimImages.getTrimMaskImage(trimId);
                                    if (bitmap != null && trimBitmap != null) {
                                        Canvas canvas = new Canvas(bitmap);
                                        canvas.drawBitmap(trimBitmap,
                                                new Rect(0, 0, trimBitmap.getWidth(),
                                                        trimBitmap.getHeight()),
                                                new Rect(0, 0, bitmap.getWidth(),
                                                        bitmap.getHeight()),
                                                new Paint(Paint.ANTI_ALIAS_FLAG
                                                        | Paint.FILTER_BITMAP_FLAG
                                                        | Paint.DITHER_FLAG));

                                        // The filter is built with identity scale, zero rotation
                                        // and the stub's own position. The constant passed to
                                        // filter is a fixed ARGB value, used as given.
                                        TrimFilter trimFilter = new TrimFilter(bitmap, trimId, "",
                                                newObj.getX(),
                                                newObj.getY(), 1.0f, 1.0f, 0.0f);
                                        Bitmap trimmedBitmap = trimFilter.filter(
                                                newObj.getBitmap(), null, true, 0xFF47413C);
                                        newObj.setTrimId(trimId);
                                        newObj.setBitmap(trimmedBitmap);
                                    }
                                    BitmapUtils.recycleBitmap(trimBitmap);
                                } else {
                                    // frameId is used directly as a brand asset id. When it does
                                    // not resolve, or the frame bitmap cannot be built, the stub
                                    // is added without a frame and without a frame id.
                                    BrandAsset filterAsset = brandDao.findById(frameId);
                                    if (filterAsset != null) {
                                        Bitmap filterBitmap = FrameFilter.createFrameBitmap(filterAsset, newObj.getBitmap().getWidth(), newObj.getBitmap().getHeight());
                                        if (filterBitmap != null) {
                                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                                                    | Paint.DITHER_FLAG);

                                            Canvas mCanvas = new Canvas(newObj.getBitmap());

                                            mCanvas.drawBitmap(
                                                    filterBitmap,
                                                    new Rect(0, 0,
                                                            filterBitmap.getWidth(), filterBitmap.getHeight()),
                                                    new Rect(0, 0, newObj.getBitmap().getWidth(), newObj.getBitmap().getHeight()), paint
                                            );

                                            BitmapUtils.recycleBitmap(filterBitmap);
                                            newObj.setFrameId(filterAsset.getId());
                                        }
                                    }
                                }
                                collageObjectManager.addObject(newObj);
                                break;
                            }
                            // Photo rows need the source file to exist and to have a readable,
                            // positive size. The size is read before any decoding so the trim
                            // masks can be sized from it.
                            case 20: {
                                // 写真
                                if (!FileUtils.fileExists(srcPath)){
                                    loadCounter.errors++;
                                    collageObjectManager.removeObject(CollageObject.newEmptyObject(id));
                                    continue;
                                }

                                // getImageSize returns the stored dimensions before EXIF rotation.
                                // A null size or a zero dimension counts as an error.
                                Point size = BitmapUtils.getImageSize(srcPath);
                                if (size == null || size.x <= 0 || size.y <= 0) {
                                    loadCounter.errors++;
                                    continue;
                                }

                                float srcWidth = size.x;
                                float srcHeight = size.y;

                                // 画像の回転角度の取得
                                int degrees = BitmapUtils.getImageOrientation(srcPath);
                                // 角度があれば幅と高さを入れ替える
                                if (degrees == 90 || degrees == 270) {
                                    // For 90 and 270 degrees the width and height are swapped. A
                                    // 4000x3000 file rotated 90 degrees is treated as 3000x4000,
                                    // so the masks below match the upright image.
                                    srcWidth = size.y;
                                    srcHeight = size.x;
                                }

                                long frameBrandId = cursor.getLong(frameIdIndex);
                                int trimId = cursor.getInt(trimIdIndex);
                                String trimPath = cursor.getString(trimPathIndex);
                                int filterId = cursor.getInt(filterIndex);

                                StateHolder loadState = new StateHolder(0);
                                Bitmap newImage = null;

                                // Chooses between an already edited display PNG and re-decoding
                                // the source photo. Display PNGs hold the result of earlier edits,
                                // so they take priority when available.
                                boolean useDisplayImage = false;
                                File displayImageFile = null;
                                // In temp mode the TMP_DIR display file is used as is when it
                                // exists and is non-empty.
                                if (isTemp) {
                                    displayImageFile = new File(getDisplayImagePath(id));

                                    if (displayImageFile.exists() && displayImageFile.length() > 0) {
                                        useDisplayImage = true;
                                    }
                                } else {
                                    // In committed mode the copy saved in the collage directory is
                                    // first copied back to the TMP_DIR display path. The copy in
                                    // the collage directory is then decoded, and only if that
                                    // copy-back succeeded, so later temp loads and saves find the
                                    // same image in TMP_DIR.
                                    File srcImageFile = new File(srcDir,
                                            String.format(Locale.US, "%d.png", id));

                                    if (srcImageFile.exists()
                                            && srcImageFile.length() > 0) {
                                        useDisplayImage = FileUtils.copyFile(
                                                srcImageFile.getAbsolutePath(),
                                                getDisplayImagePath(id));

                                        displayImageFile = srcImageFile;
                                    }
                                }

                                // The display PNG is decoded at full size with no srcScale or
                                // rotation, because it was saved from the already prepared bitmap.
                                if (useDisplayImage) {
                                    // 編集途中の画像
                                    Logger.logDebug(TAG, "use displayImage");

                                    newImage = BitmapUtils.decodeFile(
                                            displayImageFile.getAbsolutePath(),
                                            null, loadState);
                                } else {
                                    // Source photos are decoded at srcScale and then rotated by
                                    // the EXIF angle; rotation is skipped when decoding failed.
                                    Logger.logDebug(TAG, "use srcImage");

                                    newImage = BitmapUtils.loadScaledBitmap(srcPath, srcScale,
                                            loadState);
                                    if (newImage != null && degrees > 0) {
                                        // 回転させる
                                        Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(newImage,
                                                degrees, loadState);
                                        // 回転したビットマップに差し替え
                                        BitmapUtils.recycleReplaced(newImage, rotatedBitmap);
                                        newImage = rotatedBitmap;
                                    }
                                }

                                // The same failure split as backgrounds: isFourState counts as
                                // outOfMemory, any other failure as an error, and the row is
                                // skipped.
                                if (newImage == null) {
                                    if (loadState.isFourState()) {
                                        loadCounter.outOfMemory++;
                                    } else {
                                        loadCounter.errors++;
                                    }
                                    continue;
                                }

                                // Beyond the common geometry, photos also restore offset and
                                // centre position. Filters are added afterwards in this order:
                                // frame, trim, image filter.
                                PhotoObject newObj = PhotoObject.newObject(x, y, newImage, srcScale,
                                        srcPath);

                                newObj.setId(id);
                                newObj.setZIndex(z);
                                newObj.setDraft(draft);
                                newObj.setSize(width, height);
                                newObj.setScale(scaleX, scaleY);
                                newObj.setRotation(rotation);
                                newObj.setOffset(cursor.getFloat(offsetIndex),
                                        cursor.getFloat(offsetyIndex));
                                newObj.setCenterPos(cursor.getFloat(centerXIndex),
                                        cursor.getFloat(centerYIndex));
                                newObj.setIsFlip(isFlip);

                                // Any positive frame id attaches a FrameFilter with the looked-up
                                // asset.
                                if (frameBrandId > 0) {
                                    BrandAsset asset = brandDao.findById(frameBrandId);
                                    FrameFilter filter = new FrameFilter(context.getApplicationContext(), asset);
                                    newObj.addFilter(filter);
                                }

                                // A trim id of -2 with a non-empty trim path is rebuilt from the
                                // serialised path. Its mask size is the upright source size times
                                // srcScale: for 3000x4000 at 0.25 that is 750x1000.
                                if (trimId == -2 && !TextUtils.isEmpty(trimPath)) {
                                    TrimPath tp = TrimPath.fromParam(trimPath);
                                    if (tp != null) {
                                        TrimFilter trimFilter = new TrimFilter(tp, (int)
                                                (srcWidth * srcScale),
                                                (int) (srcHeight * srcScale));
                                        newObj.addFilter(trimFilter);
                                    }
                                } else if (trimId != 0 && trimId != -1
                                        && !TextUtils.isEmpty(trimPath)) {
                                    // Other trims, except 0 and -1, rebuild a TrimFilter from the
                                    // stored position string. A mask image is then prepared that
                                    // depends on the trim kind.
                                    String trimImageName = TrimImages.getTrimImageName(
                                            trimId);
                                    TrimFilter trimFilter = new TrimFilter(
                                            null, trimId, trimImageName,
                                            trimPath);

                                    TrimObject trimObject = null;

                                    // For trim id -3 the filter's template trim index decides the
                                    // source. A positive index uses the numbered mask and records
                                    // it on the photo; otherwise a mask chosen by the filter's
                                    // ratio is used, optionally overlaid with a frame asset.
                                    if (trimId == -3) {
                                        if (trimFilter.getTemplateTrimIndex() > 0) {
                                            Bitmap trimImage = TrimImages.getTrimMaskImage(trimFilter.getTemplateTrimIndex());
                                            if (trimImage != null) {
                                                trimObject = TrimObject.createTrimObject(
                                                        trimFilter.getX(),
                                                        trimFilter.getY(),
                                                        trimImage);
                                                newObj.setTemplateV2TrimId(trimFilter.getTemplateTrimIndex());
                                            }
                                        } else {
                                            // The frame overlay is drawn directly into the ratio
                                            // mask, so the mask handed to TrimObject already
                                            // includes the frame.
                                            Bitmap trimImage = TrimImages.getTemplateTrimMaskImage
                                                    (trimFilter.getRatio());
                                            long templateFrameBrandId = trimFilter.getTemplateFrameId();
                                            if (templateFrameBrandId > 0 ) {
                                                BrandAsset filterAsset = brandDao.findById(templateFrameBrandId);
                                                if (filterAsset != null) {
                                                    Bitmap filterBitmap = FrameFilter.createFrameBitmap(filterAsset, trimImage.getWidth(), trimImage.getHeight());
                                                    if (filterBitmap != null) {
                                                        Canvas canvas = new Canvas(trimImage);
                                                        canvas.drawBitmap(
                                                                filterBitmap,
                                                                new Rect(0, 0, filterBitmap.getWidth(), filterBitmap.getHeight()),
                                                                new Rect(0, 0, trimImage.getWidth(), trimImage.getHeight()),
                                                                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                                                                        | Paint.DITHER_FLAG));
                                                        BitmapUtils.recycleBitmap(filterBitmap);
                                                    }
                                                }
                                            }

                                            // The size-explicit form of createTrimObject is used
                                            // here, passing the mask's own width and height; the
                                            // other branches use the three-argument form.
                                            if (trimImage != null) {
                                                newObj.setTemplateV2FrameId(templateFrameBrandId);
                                                trimObject = TrimObject
                                                        .createTrimObject(
                                                                trimFilter.getX(),
                                                                trimFilter.getY(),
                                                                trimImage.getWidth(),
                                                                trimImage.getHeight(),
                                                                trimImage);
                                            }
                                        }
                                    } else {
                                        Bitmap trimImage = TrimImages.getTrimMaskImage(trimId);
                                        if (trimImage != null) {
                                            trimObject = TrimObject
                                                    .createTrimObject(
                                                            trimFilter.getX(),
                                                            trimFilter.getY(),
                                                            trimImage);
                                        }
                                    }

                                    // The trim object is drawn with the filter's scale and
                                    // rotation into a transparent bitmap of the scaled source
                                    // size, which becomes the filter's mask. The trim object is
                                    // then disposed. If the mask bitmap cannot be created, the
                                    // trim filter is not attached at all.
                                    if (trimObject != null) {
                                        Bitmap trimMask = BitmapUtils.createBitmap(
                                                (int) (srcWidth * srcScale), (int) (srcHeight * srcScale),
                                                Bitmap.Config.ARGB_8888, null);
                                        if (trimMask != null) {
                                            trimObject.setScale(trimFilter.getScaleX(),
                                                    trimFilter.getScaleY());
                                            trimObject.setRotation(trimFilter.getRotation());
                                            Canvas c = new Canvas(trimMask);
                                            trimObject.drawTrimImage(c);
                                            trimFilter.setMaskImage(trimMask);
                                            trimObject.dispose();
                                            newObj.addFilter(trimFilter);
                                        }
                                    }
                                }

                                // Only positive filter ids attach an ImageFilter; 0 means none.
                                if (filterId > 0) {
                                    ImageFilter filter = new ImageFilter(context, filterId);
                                    newObj.addFilter(filter);
                                }

                                collageObjectManager.addObject(newObj);

                                // Looks the photo's id up in the stored slot list. If an id
                                // appears more than once, the last matching index wins.
                                int templateIndex = -1;
                                if (templates != null && (isRestoreLayout || isRestoreTemplate)) {
                                    for (int i = 0; i < templates.length; i++) {
                                        long temp = templates[i];
                                        if (temp == newObj.getId()) {
                                            templateIndex = i;
                                        }
                                    }
                                }

                                // Layout photos are only parked in their slot here; they are
                                // attached to LayoutInfo after the cursor closes. Template photos
                                // are bound to their TemplatePhotoLayout immediately.
                                if (isRestoreLayout && templateIndex != -1 && layoutPhotoObjects != null) {
                                    layoutPhotoObjects[templateIndex] = newObj;
                                } else if (isRestoreTemplate && templateIndex != -1) {
                                    // templateIndex comes from the photoIds list saved for this
                                    // template. It must be within the template's layout list,
                                    // which holds when both were written from the same template.
                                    TemplateLayout.TemplatePhotoLayout pl = (TemplateLayout.TemplatePhotoLayout) collageObjectManager
                                            .getTemplate()
                                            .getTemplatePhotoLayout()
                                            .get(templateIndex);
                                    newObj.restoreTemplate(pl);
                                    collageObjectManager.getTemplate()
                                            .setPhotoObject(pl, newObj);
                                }

                            }
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Slots are added in array order, and empty slots are added as null so later slots
            // keep their positions. For example, slots [A, null, C] produce three entries.
            // nextPosition(false) runs after all slots are filled.
            if (isRestoreLayout && !CollectionUtils.isEmpty(layoutPhotoObjects)) {
                for (PhotoObject po : layoutPhotoObjects) {
                    if (po != null) {
                        po.setRestoreLayout(true);
                        collageObjectManager.getLayoutInfo().addPhotoObject(po);
                    } else {
                        collageObjectManager.getLayoutInfo().addPhotoObject(null);
                    }
                }
                collageObjectManager.getLayoutInfo()
                        .nextPosition(false);
            }
        }

        // The final sort runs after template placeholders, the template and all item objects have
        // been added, so order does not depend on the insertion sequence above.
        collageObjectManager.sortObjects();

        return collageObjectManager;
    }

    /**
     * Builds the slot id string and one value set per supported object type, then writes
     * everything in one transaction. Temp saves replace collage_items_temp; committed saves update
     * the collage row and item rows, delete removed objects and prune unreferenced files. The
     * method returns true in every path that completes without an exception.
     */
    private boolean saveCollageItems(CollageObjectManager collageObjectManager, boolean isTemp,
            PhotoIdsHolder holder) {
        CollageData collageEntity = collageObjectManager.getCollageData();
        long collageId = collageEntity.getId();

        String photoIds = "";
        String layoutId = "";
        float ratio = 0.0f;
        String destDir = "";
        // Only committed saves set a destination directory and clear the manager's draft mode.
        // setDraftMode runs before the objects' draft flags are read below, so the rows reflect
        // the state after that call.
        if (!isTemp) {
            destDir = getCollageDirPath(collageId);
            collageObjectManager.setDraftMode(false);
        }

        // -1 is the default; it is overwritten only when a template is present and no layout ids
        // were collected.
        long templateId = -1;
        LayoutInfo layoutInfo = collageObjectManager.getLayoutInfo();
        if (layoutInfo != null) {
            // With a layout, each slot adds its photo's id or -1, joined by commas. Three slots
            // holding 15, nothing and 17 give '15,-1,17'. ratio is set only when there is at least
            // one slot.
            layoutId = layoutInfo.getLayoutId();
            if (!"".equals(layoutId)) {
                int photoObjectNum = layoutInfo.getPhotoObjectsCount();
                if (photoObjectNum != 0) {
                    ratio = layoutInfo.getFrameWidthRatio();
                    String delim = "";
                    for (int i = 0; i < photoObjectNum; i++) {
                        PhotoObject photoObject = layoutInfo.getPhotoObjectAt(i);
                        if (photoObject != null) {
                            photoIds += delim + photoObject.getId();
                        } else {
                            photoIds += delim + "-1";
                        }
                        delim = ",";
                    }
                }
            }
        }

        TemplateObject templateObject = collageObjectManager.getTemplate();
        if (templateObject != null) {
            // Layout ids take precedence. A template is recorded only when the layout produced no
            // ids, and then templateId is the template's own id.
            if (!"".equals(photoIds)) {
                templateId = -1;
            } else {
                templateId = templateObject.getTemplateId();
                if (templateId != -1) {
                    // Template slots use 0 for an empty slot, not -1 as layouts do. Slots 15,
                    // empty and 17 give '15,0,17'.
                    PhotoObject[] list = templateObject.getAllPhotoObject();
                    if (list != null) {
                        if (list.length != 0) {
                            String delim = "";
                            for (PhotoObject p : list) {
                                long id = 0;
                                if (p != null) {
                                    id = p.getId();
                                }
                                photoIds += delim + id;
                                delim = ",";
                            }
                        }
                    }
                }
            }
        }

        // Only temp saves report the id string to the holder; committed saves write it into the
        // photoIds column instead.
        if (isTemp && holder != null) {
            holder.photoIds = photoIds;
        }

        // Starts as the full file list of the collage directory. Each file still used is removed
        // from it, and whatever remains after the object loop is deleted inside the transaction.
        List<String> curFileNames = FileUtils.listFileNames(destDir);

        List<ContentValues> updateItems = new ArrayList<ContentValues>();

        // Objects of classes not matched below produce no row and keep whatever their row already
        // holds. Each value set carries _id so the writes below know which row to target.
        for (CollageObject collageObject : collageObjectManager.getObjects()) {

            if (collageObject instanceof StampObject) {
                StampObject stampObj = (StampObject) collageObject;
                ContentValues values = new ContentValues();
                values.put("_id", collageObject.getId());

                // STAMP
                values.put("type", 4);

                values.put("draft",
                        collageObject.isDraft() ? 1 : 0);

                values.put("zindex", collageObject.getZIndex());

                values.put("x", collageObject.getX());

                values.put("y", collageObject.getY());

                values.put("width", collageObject.getWidth());

                values.put("height", collageObject.getHeight());

                values.put("scaleX", collageObject.getScaleX());

                values.put("scaleY", collageObject.getScaleY());

                values.put("rotation", collageObject.getRotation());

                values.put("brandId", stampObj.getStampId());

                // The flip flag is written from a boolean. The loaders read it back with
                // getInt(...) == 1, so the database must store it as 1 or 0 for round trips to
                // work.
                values.put("flip", stampObj.isFlip());

                updateItems.add(values);
            } else if (collageObject instanceof PhotoObject) {
                PhotoObject photoObj = (PhotoObject) collageObject;
                ContentValues values = new ContentValues();
                values.put("_id", collageObject.getId());

                // PHOTO
                values.put("type", 20);

                values.put("draft",
                        collageObject.isDraft() ? 1 : 0);

                values.put("zindex", collageObject.getZIndex());

                values.put("x", collageObject.getX());

                values.put("y", collageObject.getY());

                values.put("offsetX", photoObj.getOffsetX());

                values.put("offsetY", photoObj.getOffsetY());

                values.put("centerX", photoObj.getCenterX());

                values.put("centerY", photoObj.getCenterY());

                values.put("width", collageObject.getWidth());

                values.put("height", collageObject.getHeight());

                values.put("scaleX", collageObject.getScaleX());

                values.put("scaleY", collageObject.getScaleY());

                values.put("rotation", collageObject.getRotation());

                values.put("srcScale", photoObj.getSrcScale());

                values.put("srcPath", photoObj.getSrcPath());

                values.put("flip", photoObj.isFlip());

                // For committed saves, the current display PNG is copied into the collage
                // directory as '<id>.png'. This is the file a later committed load copies back.
                if (!isTemp) {
                    // 表示用画像をコラージュのフォルダへコピーする
                    File displayImageFile = new File(getDisplayImagePath(collageObject.getId()));

                    if (displayImageFile.exists()) {
                        File destFile = new File(destDir,
                                String.format(Locale.US, "%d.png", collageObject.getId()));

                        // The old copy is deleted first so the result of copyFile alone decides
                        // whether the file exists.
                        if (destFile.exists()) {
                            destFile.delete();
                        }

                        FileUtils.copyFile(displayImageFile, destFile);

                        if (destFile.exists()) {
                            curFileNames.remove(destFile.getName());
                        } else {
                            // If the copy did not land, this object's values are not added to
                            // updateItems, so its row keeps its previous values for this save.
                            continue;
                        }
                    }

                    String srcPath = photoObj.getSrcPath();

                    // A source image stored inside the collage directory is kept from pruning.
                    // Sources elsewhere are left to their own location.
                    if (srcPath.startsWith(destDir)) {
                        curFileNames.remove(FileUtils.getFileName(photoObj.getSrcPath()));
                    }
                }

                // The trim is stored as a serialised path for index -2, or as a position string
                // for other indices. Photos without a trim get id 0 and an empty path, which the
                // loader skips.
                TrimFilter trimFilter = photoObj.getTrimFilter();
                if (trimFilter != null) {
                    int trimIndex = trimFilter.getTrimIndex();

                    if (trimIndex == -2) {
                        values.put("trimId", trimIndex);

                        values.put("trimPath",
                                trimFilter.getTrimPath().toParam());
                    } else {
                        values.put("trimId", trimIndex);

                        values.put("trimPath", trimFilter.positionToParam());
                    }
                } else {
                    values.put("trimId", 0);

                    values.put("trimPath", "");
                }

                // The frame is stored by its brand asset id, and 0 means none; the loader attaches
                // a frame only for ids above 0.
                FrameFilter frameFilter = photoObj.getFrameFilter();
                if (frameFilter != null) {
                    values.put("frameId", frameFilter.getBrandAssetEntity().getId());
                } else {
                    values.put("frameId", 0);
                }

                ImageFilter filter = photoObj.getImageFilter();
                if (filter != null) {
                    values.put("imageFilterId",
                            filter.getFilterId());
                } else {
                    values.put("imageFilterId", 0);
                }

                updateItems.add(values);
            } else if (collageObject instanceof BgObject) {
                BgObject bgObj = (BgObject) collageObject;
                ContentValues values = new ContentValues();
                values.put("_id", collageObject.getId());

                // BG
                values.put("type", 8);

                values.put("draft",
                        collageObject.isDraft() ? 1 : 0);

                values.put("zindex", collageObject.getZIndex());

                values.put("x", collageObject.getX());

                values.put("y", collageObject.getY());

                values.put("width", collageObject.getWidth());

                values.put("height", collageObject.getHeight());

                values.put("scaleX", collageObject.getScaleX());

                values.put("scaleY", collageObject.getScaleY());

                values.put("rotation", collageObject.getRotation());

                values.put("brandId", bgObj.getBgId());

                values.put("srcScale", bgObj.getSrcScale());

                values.put("srcPath", bgObj.getSrcPath());

                values.put("flip", bgObj.isFlip());

                updateItems.add(values);

                // Background sources inside the collage directory are kept from pruning just like
                // photo sources; library backgrounds carry an empty srcPath.
                if (!isTemp) {
                    String srcPath = bgObj.getSrcPath();

                    if (srcPath.startsWith(destDir)) {
                        curFileNames.remove(FileUtils.getFileName(bgObj.getSrcPath()));
                    }
                }
            } else if (collageObject instanceof LabelTextObject) {
                // Label rows store the label image id in brandId. The loader treats -1 as text
                // only, so a text-only label must report -1 here.
                LabelTextObject textObj = (LabelTextObject) collageObject;
                ContentValues values = new ContentValues();
                values.put("_id", collageObject.getId());

                // LABEL
                values.put("type", 11);

                values.put("draft",
                        collageObject.isDraft() ? 1 : 0);

                values.put("zindex", collageObject.getZIndex());

                values.put("x", collageObject.getX());

                values.put("y", collageObject.getY());

                values.put("width", collageObject.getWidth());

                values.put("height", collageObject.getHeight());

                values.put("scaleX", collageObject.getScaleX());

                values.put("scaleY", collageObject.getScaleY());

                values.put("rotation", collageObject.getRotation());

                values.put("textData", textObj.getText());

                values.put("colorId", textObj.getTextColorId());

                values.put("fontId", textObj.getFontId());

                values.put("brandId", textObj.getLabelId());

                values.put("textAlign", textObj.getAlign());

                updateItems.add(values);
            } else if (collageObject instanceof DateTextObject) {
                DateTextObject textObj = (DateTextObject) collageObject;
                ContentValues values = new ContentValues();
                values.put("_id", collageObject.getId());

                // DATE
                values.put("type", 10);

                values.put("draft",
                        collageObject.isDraft() ? 1 : 0);

                values.put("zindex", collageObject.getZIndex());

                values.put("x", collageObject.getX());

                values.put("y", collageObject.getY());

                values.put("width", collageObject.getWidth());

                values.put("height", collageObject.getHeight());

                values.put("scaleX", collageObject.getScaleX());

                values.put("scaleY", collageObject.getScaleY());

                values.put("rotation", collageObject.getRotation());

                values.put("textData", textObj.getText());

                values.put("colorId", textObj.getTextColorId());

                values.put("fontId", textObj.getFontId());

                values.put("textAlign", textObj.getAlign());

                updateItems.add(values);
            } else if (collageObject instanceof PhotoStubObject) {
                // Stubs persist their trim and frame ids. On load a positive trimId takes priority
                // over the frame.
                PhotoStubObject stubObj = (PhotoStubObject) collageObject;
                ContentValues values = new ContentValues();
                values.put("_id", collageObject.getId());

                // STUB
                values.put("type", 21);

                values.put("draft",
                        collageObject.isDraft() ? 1 : 0);

                values.put("zindex", collageObject.getZIndex());

                values.put("x", collageObject.getX());

                values.put("y", collageObject.getY());

                values.put("width", collageObject.getWidth());

                values.put("height", collageObject.getHeight());

                values.put("scaleX", collageObject.getScaleX());

                values.put("scaleY", collageObject.getScaleY());

                values.put("rotation", collageObject.getRotation());

                values.put("flip",
                        collageObject.isFlip());

                values.put("trimId", stubObj.getTrimId());

                values.put("frameId", stubObj.getFrameId());

                updateItems.add(values);
            }
        }

        SQLiteDatabase db = null;

        // The transaction keeps a half-written save from being committed: an exception skips
        // setTransactionSuccessful, and endTransaction rolls back.
        synchronized (dbHelper) {
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();

                if (isTemp) {
                    // The whole temp table is cleared, not just this collage's rows, so only one
                    // collage's temp state exists at a time. Each row is then inserted with its
                    // explicit _id and the current collageId.
                    db.delete("collage_items_temp", null, null);

                    for (ContentValues values : updateItems) {
                        values.put("collageId", collageId);

                        db.insert("collage_items_temp", null, values);
                    }

                }
                else {
                    // Committed saves rewrite the collage row with the layout or template data
                    // built above. They also write the entity's own draft flag, which is how a
                    // draft collage becomes visible to listCollages.
                    ContentValues colValues = new ContentValues();

                    colValues.put("keyStr", collageEntity.getName());

                    colValues.put("version",
                            collageEntity.getKind());

                    colValues.put("draft",
                            collageEntity.isDraft() ? 1 : 0);

                    colValues.put("layoutFrameRatio", ratio);

                    colValues.put("layoutId", layoutId);

                    colValues.put("templateId", templateId);

                    colValues.put("photoIds", photoIds);

                    colValues.put("canvasWidth",
                            collageEntity.getCanvasWidth());

                    colValues.put("canvasHeight",
                            collageEntity.getCanvasHeight());

                    db.update("collage", colValues,
                            "_id=" + collageEntity.getId(), null);

                    // _id is removed from each value set so it acts only as the WHERE key. Rows
                    // that do not exist are not created; they must have been inserted earlier, for
                    // example by insertCollageItem.
                    for (ContentValues values : updateItems) {
                        long itemId = values.getAsLong("_id");
                        values.remove("_id");

                        db.update("collage_items", values, "_id="
                                + itemId, null);
                    }

                    // Objects the manager marks as removed lose their committed rows. The id is
                    // passed as a bound argument.
                    List<CollageObject> removedItems = collageObjectManager.getRemovedObjects();
                    for (CollageObject item : removedItems) {
                        db.delete("collage_items", "_id=?",
                                new String[] {
                                    String.valueOf(item.getId())
                                });
                    }

                    // 使われなくなったファイルを削除
                    for (String name : curFileNames) {
                        // Pruning runs inside the lock but is plain file deletion, so a rollback
                        // of the transaction does not restore deleted files.
                        FileUtils.deleteByPath(destDir + "/" + name);
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        return true;
    }

    /**
     * True as soon as any collage row has draft = 1; only the presence of a row is checked.
     */
    public boolean hasDraftCollage() {
        String selection = "draft = 1";

        synchronized (dbHelper) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.query("collage", null, selection, null,
                        null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return false;
    }

    /*
     * テンプレートからのコラージュ作成
     */
    public long importTemplateJson(String jsonBody) {

        // Becomes null on any failure, and the finally block and return value rely on that to
        // decide between the new id and -1.
        CollageObjectManager tempCollageObjectManager = null;
        boolean result = false;
        // Template coordinates are half of stored coordinates. Every position and size is doubled
        // on import, and exportTemplateJson halves them again.
        int baseScale = 2;

        Logger.logDebug(TAG, "templateToDB - start");

        try {

            BrandAssetDao brandDao = new BrandAssetDao();

            int[] colorList = TextColor.getColorList(context);

            FontStore fontDao = new FontStore();

            JSONObject rootjson = new JSONObject(jsonBody);

            // The JSON must contain 'canvasSize', 'brandKeyStr' and 'items'. getString and
            // getJSONArray throw when a key is missing, which lands in the catch and returns -1.
            boolean isSquare = (rootjson.getString("canvasSize").equals("square"));

            // キャンバスサイズ (テンプレートの座標は出力サイズの半分)
            float canvas_width = 320.0f;

            // The template canvas is 320 wide and 480 tall for 'rect' or 320 tall for 'square'.
            // Missing item positions default to the centre: 160 and 240 for a rect canvas.
            float canvas_height = (isSquare ? 640 : 960) * 0.5f;

            float offset_x = canvas_width * 0.5f;
            float offset_y = canvas_height * 0.5f;

            String brandKeyStr = rootjson.getString("brandKeyStr");
            // The collage row is created before any item is parsed, so each item can get a row id
            // from insertCollageItem bound to this collage.
            tempCollageObjectManager = createBrandCollage(brandKeyStr);
            // The stored canvas is the template size doubled: 640x960 for rect or 640x640 for
            // square.
            tempCollageObjectManager.setCanvasWidth((int) canvas_width * baseScale);
            tempCollageObjectManager.setCanvasHeight((int) canvas_height * baseScale);

            JSONArray items = rootjson.getJSONArray("items");
            if (items != null && items.length() > 0) {
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = items.getJSONObject(i);

                    String type = item.getString("type");
                    // Each coordinate and size is doubled. A stamp at centreX 100 with width 120
                    // becomes x 200 and width 240. Missing width or height default to the whole
                    // template canvas, and rotation is kept unscaled.
                    float x = baseScale * JsonUtils.optFloat(item, "centerX", offset_x);
                    float y = baseScale * JsonUtils.optFloat(item, "centerY", offset_y);
                    float width = baseScale * JsonUtils.optFloat(item, "width", canvas_width);
                    float height = baseScale * JsonUtils.optFloat(item, "height", canvas_height);
                    float rotation = JsonUtils.optFloat(item, "rotation", 0);
                    int zIndex = item.getInt("zOrder");
                    boolean isFlip = JsonUtils.optInt(item, "flip", 0) == 1;

                    long collageItemId = 0;

                    // Background items look up a brand asset by key, the category number 3 and the
                    // item's numeric id. A missing asset or bitmap drops the item silently with no
                    // row inserted.
                    if (type.equals("bg")) {
                        // 背景画像
                        BrandAsset asset = brandDao.findAsset(item.getString("brandKeyStr"),
                                3, item.getInt("id"));
                        if (asset != null) {
                            asset.setPrefix((isSquare) ? "square_" : "");
                            Bitmap bitmap = brandDao.decodeBitmap(asset);
                            if (bitmap != null) {
                                BgObject newObj = BgObject.newObject((int) width, (int) height,
                                        bitmap, asset.getId(),
                                        asset.getFileName(), 1.0f, "");

                                if (newObj != null) {
                                    // The row is inserted only after the object exists, so no
                                    // placeholder row is left for an object that could not be
                                    // built.
                                    collageItemId = insertCollageItem(tempCollageObjectManager
                                            .getCollageId(),
                                            8);
                                    newObj.setId(collageItemId);
                                    newObj.setZIndex(zIndex);
                                    // Imported objects are marked as drafts. Their values reach
                                    // the database only through the temp save below.
                                    newObj.setDraft(true);
                                    newObj.setSize(width, height);
                                    newObj.setScale(1.0f, 1.0f);
                                    newObj.setRotation(0.0f);
                                    tempCollageObjectManager.addObject((CollageObject) newObj);
                                }

                            }
                        }
                    } else if (type.equals("photo_stub")) {
                        // プレースホルダー
                        int trimId = JsonUtils.optInt(item, "trimId", 0);
                        // The frame is looked up only when both the number and its brand key are
                        // present, and only the resolved asset id is kept on the stub.
                        int filterId = JsonUtils.optInt(item, "frameId", 0);
                        String filterBrandKey = JsonUtils.optString(item, "frameBrandKeyStr", "");
                        PhotoStubObject newObj = PhotoStubObject.newObject(x, y, width, height);

                        if (newObj != null) {
                            collageItemId = insertCollageItem(tempCollageObjectManager.getCollageId(),
                                    21);
                            newObj.setId(collageItemId);
                            newObj.setDraft(true);
                            newObj.setZIndex(zIndex);
                            newObj.setSize(width, height);
                            newObj.setScale(1.0f, 1.0f);
                            newObj.setRotation(rotation);
                            newObj.setIsFlip(isFlip);
                            newObj.setTrimId(trimId);
                            if (filterId > 0 && !TextUtils.isEmpty(filterBrandKey)) {
                                BrandAsset filterAsset = brandDao.findAsset(filterBrandKey, 2,
                                        filterId);
                                if (filterAsset != null) {
                                    newObj.setFrameId(filterAsset.getId());
                                }
                            }
                            tempCollageObjectManager.addObject(newObj);
                        }
                    } else if (type.equals("stamp")) {
                        // スタンプ
                        BrandAsset asset = brandDao.findAsset(item.getString("brandKeyStr"),
                                1, item.getInt("id"));
                        if (asset != null) {
                            Bitmap bitmap = brandDao.decodeBitmap(asset);
                            if (bitmap != null) {

                                // The stamp's base width is fixed at 320 and its size is expressed
                                // as a scale. Width 240 and height 240 give scaleX 0.75 and a base
                                // height of 240*320/240 = 320. The same factor is used for both
                                // axes.
                                float scaleX = width / 320.0f;
                                float scaleY = ((height * 320.0f) / width);

                                StampObject newObj = StampObject.newObject(x, y, bitmap, asset.getId(),
                                        asset.getFileName());

                                if (newObj != null) {
                                    collageItemId = insertCollageItem(tempCollageObjectManager
                                            .getCollageId(),
                                            4);
                                    newObj.setId(collageItemId);
                                    newObj.setDraft(true);
                                    newObj.setZIndex(zIndex);
                                    newObj.setSize(320.0f, scaleY);
                                    newObj.setScale(scaleX, scaleX);
                                    newObj.setRotation(rotation);
                                    newObj.setIsFlip(isFlip);
                                    tempCollageObjectManager.addObject(newObj);
                                }
                            }
                        }
                    } else if (type.equals("text")) {
                        // 画像付きテキスト
                        String itemBrandKeyStr = item.getString("brandKeyStr");
                        int label = item.getInt("label");
                        String textColor = item.getString("fontColor");
                        String fontKeyStr = item.getString("fontKeyStr");
                        String alignStr = item.getString("textAlign");
                        String str = item.getString("text");

                        Bitmap labelBitmap = null;
                        String filename = "";
                        long id = -1;
                        // A label image is used only when 'label' is positive and the asset
                        // resolves with a decodable bitmap; otherwise id stays -1 and the object
                        // is text only.
                        if (label > 0) {
                            BrandAsset asset = brandDao.findAsset(itemBrandKeyStr, 4, label);
                            if (asset != null) {
                                labelBitmap = brandDao.decodeBitmap(asset);
                                if (labelBitmap != null) {
                                    id = asset.getId();
                                    filename = asset.getFileName();
                                }
                            }
                        }

                        // Color.parseColor throws for a malformed colour string, which aborts the
                        // whole import.
                        int align = BaseTextObject.convertAlign(alignStr);
                        int colorCode = Color.parseColor(textColor);

                        // 見つからない場合は先頭の色
                        int index = 0;
                        // The parsed colour is matched against the palette and the first equal
                        // entry wins; with no match the index stays 0 while the exact colour is
                        // still applied.
                        for (int c = 0; c < colorList.length; c++) {
                            if (colorList[c] == colorCode) {
                                index = c;
                                break;
                            }
                        }

                        // フォント
                        long fontId = 0;
                        String fontName = "";
                        Typeface mFont = null;

                        // An unknown font key leaves id 0, an empty name and a null typeface.
                        FontRecord record = fontDao.findByKey(fontKeyStr);

                        if (record != null) {
                            fontId = record.getId();
                            fontName = record.getName();
                            mFont = fontDao.loadTypeface(record);
                        }

                        LabelTextObject newObj = new LabelTextObject(x, y, str, align);

                        newObj.setScale(1.0f, 1.0f);

                        newObj.setTypeface(fontId, mFont,
                                fontName);

                        float scale;

                        // The scale makes the rendered width match the template width. A label
                        // uses the object's width; plain text uses its drawn text width. Width 200
                        // over a measured 80 gives 2.5, applied to both axes. The typeface must be
                        // set first because it changes the measured width.
                        if (id != -1) {
                            newObj.setLable(id, filename, labelBitmap);
                            scale = width / newObj.getWidth();
                        } else {
                            scale = width / newObj.getDrawTextWidth();
                        }

                        // The row is inserted after the object and its scale are computed; a
                        // measurement exception therefore leaves no row for this item.
                        collageItemId = insertCollageItem(tempCollageObjectManager.getCollageId(),
                                11);
                        newObj.setId(collageItemId);
                        newObj.setZIndex(zIndex);
                        newObj.setDraft(true);
                        newObj.setSize(width, height);
                        newObj.setScale(scale, scale);

                        newObj.setRotation(rotation);
                        newObj.setTextColor(index, colorCode);
                        newObj.initDrawRect();
                        tempCollageObjectManager.addObject(newObj);

                    } else if (type.equals("date")) {
                        // 日付
                        String textColor = item.getString("fontColor");
                        String fontKeyStr = item.getString("fontKeyStr");
                        String str = item.getString("text");

                        // The date item uses the same colour matching and font lookup as text,
                        // without a label image or alignment.
                        int colorCode = Color.parseColor(textColor);

                        // 見つからない場合は先頭の色
                        int index = 0;
                        for (int c = 0; c < colorList.length; c++) {
                            if (colorList[c] == colorCode) {
                                index = c;
                                break;
                            }
                        }

                        // フォント
                        long fontId = 0;
                        String fontName = "";
                        Typeface mFont = null;

                        FontRecord record = fontDao.findByKey(fontKeyStr);

                        if (record != null) {
                            fontId = record.getId();
                            fontName = record.getName();
                            mFont = fontDao.loadTypeface(record);
                        }

                        DateTextObject newObj;
                        {
                            newObj = DateTextObject.newObject(x, y, str);
                        }

                        newObj.setScale(1.0f, 1.0f);
                        newObj.setTypeface(fontId, mFont,
                                fontName);
                        // The scale is taken from the drawn text width, measured after the
                        // typeface is applied.
                        float scale = width / newObj.getDrawTextWidth();
                        collageItemId = insertCollageItem(tempCollageObjectManager.getCollageId(),
                                10);
                        newObj.setId(collageItemId);
                        newObj.setZIndex(zIndex);
                        newObj.setDraft(true);
                        newObj.setSize(width, height);
                        newObj.setScale(scale, scale);
                        newObj.setRotation(rotation);
                        newObj.setTextColor(index, colorCode);
                        newObj.initDrawRect();
                        tempCollageObjectManager.addObject(newObj);
                    }
                }
                // The items are saved into collage_items_temp, replacing any earlier temp
                // contents, with no holder. An empty 'items' array skips this save, yet the
                // collage is still kept and its id returned.
                if (!saveCollageWithHolder(tempCollageObjectManager, null)) {
                    tempCollageObjectManager = null;
                }
            }
        } catch (Exception e) {
            tempCollageObjectManager = null;
            Logger.logDebug(TAG, "templateToDB Exception:" + e);
        } finally {
            // A successful import rewrites the collage row through saveCollageEntity, which stores
            // the doubled canvas size and clears the layout and template fields. The row keeps
            // draft = 1 from createBrandCollage.
            if (tempCollageObjectManager != null) {
                CollageData collageEntity = tempCollageObjectManager
                        .getCollageData();
                saveCollageEntity(collageEntity);
                result = true;
            } else {
                result = false;
            }
        }
        Logger.logDebug(TAG, "templateToDB - end collageId:"
                + (result ? tempCollageObjectManager.getCollageId() : -1));

        // Returns the new collage id, or -1 when parsing, building or saving failed.
        return result ? tempCollageObjectManager.getCollageId() : -1;
    }

    /**
     * Removes the collage row, all of its item rows in collage_items, its rendered JPEG and its
     * image directory. The temp table is left untouched.
     */
    public void deleteCollage(long collageId) {
        String selection = "_id=" + collageId;

        String itemSelection = "collageId=" + collageId;

        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            db.delete("collage", selection, null);

            db.delete("collage_items", itemSelection, null);
        }

        FileUtils.deleteByPath(getCollageJpgPath(collageId));
        FileUtils.deleteByPath(getCollageDirPath(collageId));
    }

    /**
     * Inserts when the entity's id is 0 and writes the new row id back into the entity; otherwise
     * it updates the row with that id.
     */
    private void saveCollageEntity(CollageData inputCollage) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("keyStr", inputCollage.getName());

            values.put("version",
                    inputCollage.getKind());

            values.put("draft", inputCollage
                    .isDraft() ? 1 : 0);

            // Both insert and update reset layoutId, ratio, templateId and photoIds to empty
            // values. Only saveCollageItems writes real layout or template data.
            values.put("layoutId", "");

            values.put("layoutFrameRatio", 0.0f);

            values.put("templateId", 0);

            values.put("photoIds", "");

            values.put("canvasWidth", inputCollage.getCanvasWidth());

            values.put("canvasHeight", inputCollage.getCanvasHeight());

            if (inputCollage.getId() == 0) {
                long collageId = db.insert("collage", null, values);

                inputCollage.setId(collageId);
            } else {
                String selection = "_id=" + inputCollage.getId();

                db.update("collage", values, selection, null);
            }
        }
    }

    /**
     * Increments the make counter for a key, creating the row with makeCount 1 and shareCount 0 on
     * first use. The read and write run under the same lock, so concurrent calls through this lock
     * do not lose increments.
     */
    public void incrementMakeCount(String keyStr) {
        String[] selectionArgs = new String[] {
                keyStr
        };
        synchronized (dbHelper) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                cursor = db.query("collage_counts", null,
                        "keyStr= ?", selectionArgs, null, null, null);

                // Only the first matching row is read and then updated by key, so all rows with
                // that key get the same value.
                if (cursor != null && cursor.moveToFirst()) {
                    int makeCountIndex = cursor.getColumnIndexOrThrow("makeCount");
                    int makeCount = cursor.getInt(makeCountIndex);
                    makeCount += 1;

                    ContentValues updateValues = new ContentValues();

                    updateValues.put("makeCount", makeCount);

                    db.update("collage_counts", updateValues, "keyStr= ?", selectionArgs);
                } else {
                    ContentValues insertValues = new ContentValues();

                    insertValues.put("keyStr", keyStr);
                    insertValues.put("makeCount", 1);
                    insertValues.put("shareCount", 0);

                    db.insert("collage_counts", null, insertValues);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Deletes the .jpg and .png files directly inside TMP_DIR, including display images.
     * 'default_bg' has no extension, so it survives and is not recreated.
     */
    public void clearImageCache() {
        File tmpDir = new File(TMP_DIR);
        File[] fileList = tmpDir.listFiles();
        for (File f : fileList) {
            if (f.exists() && (f.getName().endsWith(".jpg") || f.getName().endsWith(".png"))) {
                f.delete();
            }
        }
    }

    /**
     * Reads the last AUTOINCREMENT value SQLite recorded for the 'collage' table in
     * sqlite_sequence. This is the highest id ever assigned, even if that row was deleted since; 0
     * is returned when no entry exists.
     */
    public long getLastCollageId() {
        synchronized (dbHelper) {
            Cursor cursor = null;
            long seq = 0;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                String[] columns = {
                        "seq"
                };
                String selection = "name = ?";
                String[] selectionArgs = {
                        "collage"
                };
                cursor = db.query("sqlite_sequence",
                        columns,
                        selection,
                        selectionArgs,
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int seqIndex = cursor.getColumnIndex("seq");
                    seq = cursor.getLong(seqIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return seq;
        }
    }

    /**
     * Builds template JSON from one collage's committed rows in zindex order, halving coordinates
     * so importTemplateJson can double them back. Returns null only when the collage does not
     * exist. Any exception ends item collection, and the JSON built so far is returned.
     */
    public String exportTemplateJson(long collageId) {
        Logger.logDebug(TAG, "dbToTemplate - start collageId:" + collageId);

        CollageData collageEntity = findCollageEntity(collageId);
        if (collageEntity == null) {
            Logger.logDebug(TAG, "dbToTemplate - end collageEntity null");
            return null;
        }

        BrandAssetDao brandDao = new BrandAssetDao();

        int[] colorList = TextColor.getColorList(context);

        FontStore fontDao = new FontStore();

        JSONObject rootJson = new JSONObject();
        try {
            // A canvas counts as square only when width and height are exactly equal, which
            // matches the 'square' choice on import.
            rootJson.put("canvasSize",
                    (collageEntity.getCanvasWidth() == collageEntity.getCanvasHeight())
                            ? "square"
                            : "rect");

            rootJson.put("brandKeyStr", collageEntity.getName());

            Cursor cursor = null;

            JSONArray itemsJson = new JSONArray();

            // Only committed rows (draft = 0) are exported, so items still being edited are left
            // out.
            String selection = "collageId=" + collageId + " AND draft = 0";

            synchronized (dbHelper) {
                try {
                    cursor = dbHelper.getReadableDatabase()
                            .query(
                                    "collage_items",
                                    null,
                                    selection, null, null, null,
                                    "zindex ASC");

                    // 取得したデータを配列に詰める
                    if (cursor != null && cursor.moveToFirst()) {
                        int typeIndex = cursor.getColumnIndexOrThrow("type");

                        int zIndexl = cursor.getColumnIndexOrThrow("zindex");

                        int xIndex = cursor.getColumnIndexOrThrow("x");

                        int yIndex = cursor.getColumnIndexOrThrow("y");

                        int widthIndex = cursor.getColumnIndexOrThrow("width");

                        int heightIndex = cursor.getColumnIndexOrThrow("height");

                        int scaleXIndex = cursor.getColumnIndexOrThrow("scaleX");

                        int scaleYIndex = cursor.getColumnIndexOrThrow("scaleY");

                        int rotationIndex = cursor.getColumnIndexOrThrow("rotation");

                        int brandIdIndex = cursor.getColumnIndexOrThrow("brandId");

                        int textDataIndex = cursor.getColumnIndexOrThrow("textData");

                        int fontIdIndex = cursor.getColumnIndexOrThrow("fontId");

                        int colorIdIndex = cursor.getColumnIndexOrThrow("colorId");

                        int textAlignIndex = cursor.getColumnIndexOrThrow("textAlign");

                        int flipIndex = cursor.getColumnIndexOrThrow("flip");

                        int trimIndex = cursor.getColumnIndexOrThrow("trimId");

                        int frameBrandIndex = cursor.getColumnIndexOrThrow("frameId");

                        do {
                            int type = cursor.getInt(typeIndex);
                            int z = cursor.getInt(zIndexl);
                            float x = cursor.getFloat(xIndex);
                            float y = cursor.getFloat(yIndex);
                            float width = cursor.getFloat(widthIndex);
                            float height = cursor.getFloat(heightIndex);
                            float scaleX = cursor.getFloat(scaleXIndex);
                            float scaleY = cursor.getFloat(scaleYIndex);
                            float rotation = cursor.getFloat(rotationIndex);
                            int brandId = cursor.getInt(brandIdIndex);
                            String textData = cursor.getString(textDataIndex);
                            int fontId = cursor.getInt(fontIdIndex);
                            int colorId = cursor.getInt(colorIdIndex);
                            int align = cursor.getInt(textAlignIndex);
                            int mFlip = cursor.getInt(flipIndex);

                            int trimId = cursor.getInt(trimIndex);

                            int mFrameId = cursor.getInt(frameBrandIndex);

                            // テンプレートの座標は保存サイズの半分
                            float mCenterX = 0.5f * x;
                            float mCenterY = y * 0.5f;
                            // Template sizes include the object's scale. A stored stamp with width
                            // 320 and scaleX 0.75 exports width 320*0.75*0.5 = 120; x 400 exports
                            // centreX 200.
                            float mWidth = width * scaleX * 0.5f;
                            float mHeight = height * scaleY * 0.5f;

                            String brandKeyStr = "";
                            int id = 0;
                            // For a positive brand id the asset must exist and its name must
                            // become an integer once every 'b' is removed ('b12' gives 12);
                            // otherwise the row is skipped. The numeric id and the asset's key are
                            // what import uses in findAsset.
                            if (brandId > 0) {
                                BrandAsset asset = brandDao.findById(brandId);
                                if (asset == null) {
                                    continue;
                                }
                                String name = asset.getName();
                                if (name.startsWith("b")) {
                                    name = name.replace("b", "");
                                }
                                try {
                                    id = Integer.valueOf(name);
                                } catch (NumberFormatException e) {
                                    continue;
                                }
                                brandKeyStr = asset.getKeyStr();
                            }

                            String textColor = "#ff171717";
                            String fontKeyStr = "";

                            // Colour and font keys are resolved only for text (11) and date (10)
                            // rows. Other types keep the default colour string and an empty font
                            // key.
                            boolean isText = (type == 11 || type == 10);
                            if (isText) {
                                int textColorcode = 0xFF171717;
                                if (colorId >= 0 && colorId < colorList.length) {
                                    textColorcode = colorList[colorId];
                                }

                                // The colour is written as eight uppercase hex digits with alpha
                                // first. For example, an opaque red becomes '#FFFF0000', which
                                // Color.parseColor accepts on import.
                                textColor = String.format("#%08X", textColorcode & 0xFFFFFFFF, Locale.US);

                                FontRecord record = fontDao.findById(fontId);

                                if (record != null) {
                                    fontKeyStr = record.getKeyStr();
                                }
                            }

                            // Only stamps, backgrounds, texts, dates and photos are exported.
                            // Photos become 'photo_stub' entries, and rows of any other type,
                            // including stored stubs (21), produce no JSON.
                            switch (type) {
                                case 4: {
                                    JSONObject itemJson = new JSONObject();

                                    itemJson
                                            .put("type", "stamp");

                                    itemJson
                                            .put("centerX", mCenterX);

                                    itemJson
                                            .put("centerY", mCenterY);

                                    itemJson
                                            .put("width", mWidth);

                                    itemJson
                                            .put("height", mHeight);

                                    itemJson
                                            .put("rotation", rotation);

                                    itemJson
                                            .put("zOrder", z);

                                    itemJson
                                            .put("brandKeyStr", brandKeyStr);

                                    itemJson
                                            .put("flip", mFlip);

                                    itemJson
                                            .put("id", id);

                                    itemsJson.put(itemJson);
                                }
                                break;
                                case 8: {
                                    // Backgrounds are exported only for library assets with a
                                    // positive numeric id; photo backgrounds produce nothing, and
                                    // no geometry is written because import fills the whole
                                    // canvas.
                                    if (id > 0) {
                                        JSONObject itemJson = new JSONObject();

                                        itemJson.put("type", "bg");

                                        itemJson.put("brandKeyStr", brandKeyStr);

                                        itemJson.put("zOrder", z);

                                        itemJson.put("id", id);

                                        itemsJson.put(itemJson);
                                    }
                                }
                                break;
                                case 11: {
                                    JSONObject itemJson = new JSONObject();

                                    itemJson.put("type", "text");

                                    itemJson.put("centerX",
                                            mCenterX);

                                    itemJson.put("centerY",
                                            mCenterY);

                                    itemJson.put("width",
                                            mWidth);

                                    itemJson.put("height",
                                            mHeight);

                                    itemJson.put("rotation", rotation);

                                    itemJson.put("zOrder", z);

                                    itemJson.put("brandKeyStr", brandKeyStr);

                                    itemJson.put("label", id);

                                    itemJson.put("fontColor", textColor);

                                    itemJson.put("fontKeyStr",
                                            fontKeyStr);

                                    itemJson.put("textAlign",
                                            BaseTextObject.convertAlignToString(align));

                                    itemJson.put("text", textData);

                                    itemsJson.put(itemJson);

                                }
                                break;
                                case 10: {
                                    JSONObject itemJson = new JSONObject();

                                    itemJson.put("type", "date");

                                    itemJson.put("centerX",
                                            mCenterX);

                                    itemJson.put("centerY",
                                            mCenterY);

                                    itemJson.put("width",
                                            mWidth);

                                    itemJson.put("height",
                                            mHeight);

                                    itemJson.put("rotation", rotation);

                                    itemJson.put("zOrder", z);

                                    itemJson.put("fontColor", textColor);

                                    itemJson.put("fontKeyStr",
                                            fontKeyStr);

                                    itemJson.put("text", textData);

                                    itemsJson.put(itemJson);
                                }
                                break;
                                // A photo becomes a placeholder with its position and rotation but
                                // not its image, and flip is forced to 0.
                                case 20: {
                                    JSONObject itemJson = new JSONObject();

                                    itemJson.put("type", "photo_stub");

                                    itemJson.put("centerX",
                                            mCenterX);

                                    itemJson.put("centerY",
                                            mCenterY);

                                    itemJson.put("rotation", rotation);

                                    itemJson.put("zOrder", z);

                                    // STUB にはフリップを引き継がないので0
                                    itemJson.put("flip", 0);

                                    // The frame is exported as the asset's number plus its key,
                                    // the pair import needs for findAsset with category 2.
                                    BrandAsset filterAsset = brandDao.findById(mFrameId);
                                    if (filterAsset != null) {
                                        itemJson.put("frameId", filterAsset.getNumber());
                                        itemJson.put("frameBrandKeyStr", filterAsset.getKeyStr());
                                    }

                                    // A trimmed photo exports a square box using the larger side:
                                    // 120x90 becomes 120x120. Without a trim it keeps its own
                                    // proportions.
                                    if (trimId > 0) {
                                        itemJson.put("trimId", trimId);
                                        itemJson.put("width", Math.max(mWidth, mHeight));
                                        itemJson.put("height", Math.max(mWidth, mHeight));
                                    } else {
                                        itemJson.put("trimId", 0);
                                        itemJson.put("width", mWidth);
                                        itemJson.put("height", mHeight);
                                    }

                                    itemsJson.put(itemJson);
                                }
                                break;
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // Items are attached only after the cursor loop finishes, so an exception in the loop
            // leaves 'items' out of the result entirely.
            rootJson.put("items", itemsJson);
        } catch (Exception e) {
            Logger.logDebug(TAG, "dbToTemplate - Exception:" + e);
        }

        Logger.logDebug(TAG, "dbToTemplate - end");
        // Even after an exception the partly filled object is returned as a string, so callers
        // cannot tell a failed export from a short one.
        return rootJson.toString();
    }
}

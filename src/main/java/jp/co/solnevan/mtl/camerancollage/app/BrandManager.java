/*
 * Seeds and maintains the stored brand catalog and its asset rows from built-in definitions.
 * checkBrandVersion is the entry point: it compares the stored bundle version with 6 and runs
 * initBundles, on upgrade after pruning the brands files folder. For each entry in BRANDS,
 * initBundles saves a missing catalog row, inserts missing asset rows, promotes pending assets and
 * copies the cover image. The same static definitions also answer unlock, known-brand and
 * locked-brand queries. Asset types 1 to 7 match the seven id tables of BrandDefinition in order,
 * and within a table each inner array is one sort group.
 */
package jp.co.solnevan.mtl.camerancollage.app;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.task.CollectionUtils;

public class BrandManager {

    private static final String TAG = BrandManager.class.getSimpleName();

    /**
     * Brands seeded into storage and used by getBrandModel, isBrandKnown and isBrandUnlocked; each
     * inner int array of a table is one sort group.
     */
    private static final List<BrandDefinition> BRANDS = Arrays.asList(
            new BrandDefinition("default", "cameran collage", 1, new int[][]{new int[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24}}, null, new int[][]{new int[]{1,2,3,4,5,6,7,8}}, null, null, new int[][]{new int[]{5,6,7,8}, new int[]{1,2,3,4}}, null)
    );


    /**
     * Keys checked by isLockedBrand, using exact, case-sensitive matching.
     */
    private static final String[] LOCKED_BRANDS = {"mercuryduo"};


    /**
     * Not seeded by initBundles; isBrandUnlocked checks its tables for its key, getFilterScale
     * reads its key, and deleteRecursively keeps its folder along with the first BRANDS key.
     */
    private static final BrandDefinition STANDARD_BRAND = new BrandDefinition("standard", "standard", -1, new int[][] { new int[]{ 1, 2, 3, 4, 5, 6, 7, 8,
        9, 10, 11, 12, 13, 14, 15, 16,
        17, 18, 19, 20, 21, 22, 23, 24,
        25, 26, 27, 28, 29, 30, 31, 32,
        33, 34, 35, 36, 37, 38, 39, 40,
        41, 42, 43, 44, 45, 46, 47, 48
    } },
            new int[][] { new int[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 } },
            new int[][] { new int[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 } },
            new int[][] { new int[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9 } },
            null, null, null
    );

    private static final List<BrandDefinition> EXTRA_BRANDS = Arrays.asList(
            new BrandDefinition("sweet", "Sweet", 101, null, null, null, null, null, null, null),
            new BrandDefinition("inred", "inRed", 102, null, null, null, null, null, null, null)
    );


    /**
     * Returns a per-asset scale factor that stays 1.0 unless the brand key and asset name pair is
     * listed; for example, key standard with b012 returns 1.025, while the same b012 under sweet
     * falls through to 1.0.
     */
    public static float getFilterScale(String cpKey, String id) {
        float result = 1.0f;

        if(STANDARD_BRAND.key.equals(cpKey)) {
            if("b011".equals(id)) {
                result = 1.05f;
            } else if("b012".equals(id)){
                result = 1.025f;
            } else if("b013".equals(id)) {
                result = 1.026f;
            }
        } else if("sweet".equals(cpKey)) {
            if("b001".equals(id)) {
                result = 1.01f;
            } else if("b002".equals(id) || "b003".equals(id)){
                result = 1.021f;
            }
        } else if("inred".equals(cpKey)) {
            if("b001".equals(id)) {
                result = 1.075f;
            } else if("b004".equals(id)){
                result = 1.098f;
            }
        } else if("mercuryduo".equals(cpKey)) {
            if("004".equals(id) || "005".equals(id)) {
                result = 1.045f;
            }
        }

        return result;
    }

    private static List<BrandAsset> buildBrandAssetItems(BrandDefinition brand) {
        List<BrandAsset> result = new ArrayList<BrandAsset>();
        // Tables and types are paired by position, so entry i of allIds is stored with type i+1,
        // from 1 to 7.
        int[][][] allIds = {brand.typeOneIds, brand.typeTwoIds, brand.typeThreeIds, brand.typeFourIds, brand.typeFiveIds, brand.typeSixIds, brand.typeSevenIds};
        int[] allTypes = {1, 1+1, 1+1+1, 1+1+1+1, 1+1+1+1+1, 1+1+1+1+1+1, 1+(2*3)};
        BrandAssetDao brandAssetModel = new BrandAssetDao();
        for(int index = 0; index < allIds.length; index++) {
            int type = allTypes[index];
            int[][] typeIds = allIds[index];
            // A null table means the brand has no assets of this type.
            if(typeIds == null) {
                continue;
            }
            for(int currentSortIndex = 0; currentSortIndex < typeIds.length; currentSortIndex++) {
                int[] idsAtSortIndex = typeIds[currentSortIndex];
                // Skipping an empty or null group does not shift the sort values of later groups,
                // because each group takes its value from its own first id.
                if(idsAtSortIndex == null || idsAtSortIndex.length <= 0) {
                    continue;
                }
                // Every group after the first is sorted by its first id
                int presentSort = currentSortIndex > 0 ? idsAtSortIndex[0] : 0;
                for(int id : idsAtSortIndex) {
                    BrandAsset assetItem = brandAssetModel.findAsset(brand.key, type, id);
                    // Only ids with no stored row are returned, so running this again after saving
                    // the result yields an empty list.
                    if(assetItem == null) {
                        Logger.logDebug(TAG, "getBrandAssetItems add keyStr:" + brand.key + " type:" + type + " num:" + id);
                        assetItem = createAssetItem(brand.key, type, presentSort, id);
                        result.add(assetItem);
                    } else {
                        Logger.logDebug(TAG, "getBrandAssetItems exists keyStr:" + brand.key + " type:" + type + " num:" + id);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a new asset row at location 1 that is already marked downloaded. The name is
     * formatted with Locale.US so the digits stay ASCII: num 7 gives b007, and num 1234 gives
     * b1234, because %03d only pads.
     */
    public static BrandAsset createAssetItem(String keyStr, int type, int presentSort, int num) {
        BrandAsset assetItem = new BrandAsset();
        assetItem.setKeyStr(keyStr);
        assetItem.setType(type);
        assetItem.setLocation(1);
        assetItem.setPresentSort(presentSort);
        assetItem.setName(String.format(Locale.US, "b%03d", num));
        assetItem.setDownloaded(true);
        return assetItem;
    }

    /**
     * Builds an in-memory catalog from BRANDS without touching storage, marked visible and
     * available at version 0. It returns null when no entry has the key, and because the loop
     * keeps going after a match, the last entry wins when keys repeat.
     */
    public static BrandCatalog getBrandModel(String key) {
        BrandCatalog brandModel = null;
        for(BrandDefinition current : BRANDS) {
            if(current.key.equals(key)) {
                brandModel = new BrandCatalog();
                brandModel.setKeyStr(current.key);
                brandModel.setName(current.displayName);
                brandModel.setType(current.id);
                brandModel.setStampIds(current.typeOneIds);
                brandModel.setFrameIds(current.typeTwoIds);
                brandModel.setBgIds(current.typeThreeIds);
                brandModel.setLabelIds(current.typeFourIds);
                brandModel.setTemplateIds(current.typeFiveIds);
                brandModel.setTemplateV2Ids(current.typeSixIds);
                brandModel.setTemplateV3Ids(current.typeSevenIds);
                brandModel.setVisible(true);
                brandModel.setVersion(0);
                brandModel.setAvailable(true);
            }
        }
        return brandModel;
    }

    /**
     * A stored version of 0 runs initBundles, which writes version 6 itself. Any other version
     * below 6, negatives included, runs onUpgrade and then stores 6. Version 6 or higher does
     * nothing.
     */
    public static void checkBrandVersion() {
        int currentVersion = AppSettings.getInstance().getBundleVersion();
        Logger.logDebug(TAG, "check version:" + currentVersion);
        if(currentVersion == 0) {
            initBundles();
        } else if(currentVersion < 6) {
            boolean upgrade = onUpgrade(currentVersion, 6);
            if(upgrade) {
                AppSettings.getInstance().setBundleVersion(6);
            }
        }
    }

    /**
     * Finishes the rows the DAO reports as not downloaded for one brand. Location 1 rows are only
     * flagged as downloaded. Location 2 rows are promoted only when their name is a plain number
     * that the brand unlocks. Rows at other locations stay unchanged.
     */
    private static void updateAssetStatus(Context context, String brandKey) {
        BrandAssetDao brandAssetModel = new BrandAssetDao();
        List<BrandAsset> assets = brandAssetModel.findNotDownloaded(brandKey);
        for(BrandAsset asset : assets) {
            if(asset.getLocation() == 1) {
                asset.setDownloaded(true);
                brandAssetModel.save(asset);
            } else if(asset.getLocation() == 2) {
                int innerNumber;
                try {
                    // Only a bare number parses: a name such as 12 passes, while b012 throws and
                    // the row is left as it is.
                    innerNumber = Integer.valueOf(asset.getName());
                } catch(NumberFormatException e) {
                    continue;
                }
                // Example: an unlocked name of 12 is rewritten to b012 at location 1, matching the
                // rows createAssetItem makes.
                if(isBrandUnlocked(asset.getKeyStr(), asset.getType(), innerNumber)) {
                    asset.setLocation(1);
                    asset.setName(String.format(Locale.US, "b%03d", innerNumber));
                    asset.setDownloaded(true);
                    brandAssetModel.save(asset);
                }
            }
        }
    }

    /**
     * Copies one packaged asset into the app files folder, creating parent folders first and
     * overwriting any existing file. If the folders cannot be made it returns without copying, and
     * on a read or write error it deletes the partial destination.
     */
    private static void copyAsset(Context context, String assetPath, String destPath) {
        AssetManager amgr = context.getResources().getAssets();
        File destFile = new File(context.getFilesDir(), destPath);
        File destParent = destFile.getParentFile();
        boolean makeDirResult = destParent.exists() || destParent.mkdirs();
        if(makeDirResult == false) {
            return;
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = amgr.open(assetPath);
            out = new FileOutputStream(destFile);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            destFile.delete();
        } finally {
            // Each stream is closed on its own, so a failure closing the input still lets the
            // output close.
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Deletes depth-first, but at every level it skips children named after the first BRANDS key
     * or the standard key, so those folders and their contents survive. A folder is removed only
     * once it is empty.
     */
    private static void deleteRecursively(File file) {
        if(file.isDirectory()) {
            for(File child : file.listFiles()) {
                if(!child.getName().equals(BRANDS.get(0).key)) {
                    if(!child.getName().equals(STANDARD_BRAND.key)) {
                        deleteRecursively(child);
                    }
                }
            }
        }
        // Plain files are deleted directly; a folder that still holds a skipped child is left in
        // place.
        if((file.isDirectory() && CollectionUtils.isEmpty(file.listFiles())) || !file.isDirectory()) {
            file.delete();
        }
    }

    /**
     * Returns true on every path. With the target of 6 passed by checkBrandVersion, the 4 <=
     * newVersion test holds, so the brands folder is pruned before initBundles reseeds it.
     */
    private static boolean onUpgrade(int oldVersion, int newVersion) {
        Logger.logDebug(TAG, "onUpgrade old:" + oldVersion + " new:" + newVersion);
        if(4 <= newVersion) {
            File brandsDir = new File(CameranCollage.getAppContext().getFilesDir(), "brands/");
            if(brandsDir.exists()) {
                deleteRecursively(brandsDir);
            }
        }
        initBundles();
        return true;
    }

    /**
     * For the standard key, ids in STANDARD_BRAND count as unlocked, with a fallback to a BRANDS
     * entry that has the same key. Any other key is looked up only in BRANDS, and an unknown key
     * gives false.
     */
    public static boolean isBrandUnlocked(String key, int type, int id) {
        boolean isUnlocked;
        BrandDefinition standardBrand = STANDARD_BRAND;
        if(standardBrand.key.equals(key)) {
            isUnlocked = standardBrand.containsId(type, id);
            if(!isUnlocked) {
                BrandDefinition brand = null;
                for(BrandDefinition current : BRANDS) {
                    if(current.key.equals(key)) {
                        brand = current;
                        break;
                    }
                }
                isUnlocked = brand != null && brand.containsId(type, id);
            }
        } else {
            BrandDefinition brand = null;
            for(BrandDefinition current : BRANDS) {
                if(current.key.equals(key)) {
                    brand = current;
                    break;
                }
            }
            isUnlocked = brand != null && brand.containsId(type, id);
        }
        return isUnlocked;
    }

    /**
     * An existing catalog row is left as it is, only missing asset rows are inserted, and the
     * cover copy overwrites. New rows start as not available, unlike the ones getBrandModel
     * builds. Version 6 is stored only after the loop, so if a call inside the loop throws, the
     * old version stays and the next check runs this again.
     */
    private static void initBundles() {
        Logger.logDebug(TAG, "initBundles start");

        Context context = CameranCollage.getAppContext();
        BrandDao brandModel = new BrandDao();
        BrandAssetDao brandAssetModel = new BrandAssetDao();

        BrandCatalog brandItem;
        List<BrandAsset> brandAssetItems;
        List<BrandDefinition> brands = BRANDS;
        for(BrandDefinition brand : brands) {
            brandItem = brandModel.getBrandByKey(brand.key);
            if(brandItem == null) {
                brandItem = new BrandCatalog();
                brandItem.setKeyStr(brand.key);
                brandItem.setType(brand.id);
                brandItem.setName(brand.displayName);

                // Text columns start as empty strings.
                brandItem.setCode("");
                brandItem.setLabel("");
                brandItem.setStampIds(brand.typeOneIds);
                brandItem.setStampIdsText("");
                brandItem.setFrameIds(brand.typeTwoIds);
                brandItem.setFrameIdsText("");
                brandItem.setBgIds(brand.typeThreeIds);
                brandItem.setBgIdsText("");
                brandItem.setLabelIds(brand.typeFourIds);
                brandItem.setLabelIdsText("");
                brandItem.setTemplateIds(brand.typeFiveIds);
                brandItem.setTemplateIdsText("");
                brandItem.setTemplateV2Ids(brand.typeSixIds);
                brandItem.setTemplateV2IdsText("");
                brandItem.setTemplateV3Ids(brand.typeSevenIds);
                brandItem.setVersion(0);
                brandItem.setVisible(true);
                brandItem.setAvailable(false);
                Logger.logDebug(TAG, "initBundles brandModel.save:" + brand.key);
                brandModel.saveBrand(brandItem);
            }
            // Runs for existing brands too, so ids added to a definition get rows on the next run.
            brandAssetItems = buildBrandAssetItems(brand);
            if(brandAssetItems != null && brandAssetItems.size() > 0) {
                Logger.logDebug(TAG, "initBundles brandAssetModel.insertMass:" + brand.key);
                brandAssetModel.saveAll(brandAssetItems);
            }
            // Runs after the insert, so location 2 rows saved by earlier runs can be promoted in
            // the same pass.
            updateAssetStatus(context, brand.key);
            // For key default, this copies builtin_brands/default/brand_cover.png to
            // brands/default/brand_cover_0.png under the files folder.
            copyAsset(context, "builtin_brands/" + brand.key + "/" + "brand_cover.png", "brands/" + brand.key + "/" + "brand_cover_" + 0 + ".png");
        }

        AppSettings.getInstance().setBundleVersion(6);
        Logger.logDebug(TAG, "initBundles end");
    }

    /**
     * Checks BRANDS only, so the standard key is not reported as known.
     */
    public static boolean isBrandKnown(String key) {
        boolean isBrandKnown = false;
        for(BrandDefinition current : BRANDS) {
            if(current.key.equals(key)) {
                isBrandKnown = true;
                break;
            }
        }
        return isBrandKnown;
    }

    public static boolean isLockedBrand(String key) {
        boolean isLockedBrand = false;
        for(String lockedBrand : LOCKED_BRANDS) {
            if(lockedBrand.equals(key)) {
                isLockedBrand = true;
                break;
            }
        }
        return isLockedBrand;
    }

    /**
     * Static description of one brand: its key, display name, numeric id and seven id tables in
     * type order 1 to 7, matching the order of the constructor arguments.
     */
    private static class BrandDefinition {
        String key;
        String displayName;
        int id;
        int[][] typeOneIds;
        int[][] typeTwoIds;
        int[][] typeThreeIds;
        int[][] typeFourIds;
        int[][] typeFiveIds;
        int[][] typeSixIds;
        int[][] typeSevenIds;
        public BrandDefinition(String key, String displayName, int id, int[][] stampIds, int[][] frameIds, int[][] bgIds, int[][] labelIds, int[][] templateIds, int[][] templateV2Ids, int[][] templateV3Ids) {
            this.key = key;
            this.displayName = displayName;
            this.id = id;
            this.typeOneIds = stampIds;
            this.typeTwoIds = frameIds;
            this.typeThreeIds = bgIds;
            this.typeFourIds = labelIds;
            this.typeFiveIds = templateIds;
            this.typeSixIds = templateV2Ids;
            this.typeSevenIds = templateV3Ids;
        }

        /**
         * Maps types 1 to 7 onto the matching table. An unknown type, a null table or a null group
         * gives false. A hit in any group returns at once, so group order does not matter.
         */
        public boolean containsId(int type, int id) {
            int[][] ids = null;
            switch(type) {
                case 1:
                    ids = typeOneIds;
                    break;
                case 1+1:
                    ids = typeTwoIds;
                    break;
                case 1+1+1:
                    ids = typeThreeIds;
                    break;
                case 2*2:
                    ids = typeFourIds;
                    break;
                case 1+(2*2):
                    ids = typeFiveIds;
                    break;
                case 1+(1+(1+3)):
                    ids = typeSixIds;
                    break;
                case 0x566/0x566+4+1+1:
                    ids = typeSevenIds;
                    break;
                default:
                    break;
            }
            if(ids != null) {
                for(int[] idsSortList : ids) {
                    if(idsSortList != null) {
                        for(int idInList : idsSortList) {
                            if(idInList == id) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }
}

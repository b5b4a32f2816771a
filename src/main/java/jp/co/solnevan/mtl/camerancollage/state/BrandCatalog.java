/*
 * Holds one brand's settings and, for each of seven asset kinds, a matrix of asset numbers kept
 * both as a parsed array and as a separate text field. The parse methods fill the arrays from JSON
 * through JsonUtils, and the matching getters without the Text suffix serialize the arrays back,
 * while the Text fields are set and read on their own. buildAssetList walks the seven matrices,
 * creates BrandAsset rows for numbers not yet stored, saves them through BrandAssetDao and then
 * saves this brand with available cleared. The ready, busy and message fields only carry status
 * for callers to set and read.
 */
package jp.co.solnevan.mtl.camerancollage.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import jp.co.solnevan.mtl.camerancollage.app.BrandManager;
import jp.co.solnevan.mtl.camerancollage.app.JsonUtils;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;

/**
 * ブランド情報.
 */
public class BrandCatalog {

    private long id = 0;
    private String keyStr = "";
    private int type = 0;
    private String name = "";
    private String code = "";
    private String label = "";

    /**
     * Each row of a matrix is one group of asset numbers. In buildAssetList, row 0 gets
     * presentSort 0 and each later row uses its own first number. Each matrix stays null until it
     * is set or parsed.
     */
    private int[][] stampIds = null;
    /**
     * Each Text field here and below is separate from its array: setting one does not change the
     * other.
     */
    private String stampIdsText = "";

    private int[][] frameIds = null;
    private String frameIdsText = "";

    private int[][] bgIds = null;
    private String bgIdsText = "";

    private int[][] labelIds = null;
    private String labelIdsText = "";

    private int[][] templateIds = null;
    private String templateIdsText = "";

    private int[][] templateV2Ids = null;
    private String templateV2IdsText = "";

    private int[][] templateV3Ids = null;
    private String templateV3IdsText = "";

    private int version = 0;

    private boolean visible = true;
    private boolean available = true;

    private boolean ready = false;
    private String message = "";
    private boolean busy = false;
    private String adsUrl = "";

    public long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKeyStr(String keyStr) {
        this.keyStr = keyStr;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setStampIds(int[][] stampIds) {
        this.stampIds = stampIds;
    }

    public String getKeyStr() {
        return keyStr;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setFrameIds(int[][] frameIds) {
        this.frameIds = frameIds;
    }

    public int getType() {
        return type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setBgIds(int[][] bgIds) {
        this.bgIds = bgIds;
    }

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setLabelIds(int[][] labelIds) {
        this.labelIds = labelIds;
    }

    public String getCode() {
        return code;
    }

    /**
     * Replaces stampIds with the matrix parsed from the JSON; stampIdsText is left as it was.
     */
    public void parseStampIds(String stampIdsJson) {
        stampIds = JsonUtils.parseIntMatrix(stampIdsJson);
    }

    public void setTemplateIds(int[][] templateIds) {
        this.templateIds = templateIds;
    }

    public String getLabel() {
        return label;
    }

    public void setStampIdsText(String stampIdsText) {
        this.stampIdsText = stampIdsText;
    }

    public void setTemplateV2Ids(int[][] templateV2Ids) {
        this.templateV2Ids = templateV2Ids;
    }

    /**
     * Serializes the parsed matrix, not stampIdsText, so the two can differ.
     */
    public String getStampIds() {
        return JsonUtils.toJsonString(stampIds);
    }

    public void parseFrameIds(String frameIdsJson) {
        frameIds = JsonUtils.parseIntMatrix(frameIdsJson);
    }

    public void setTemplateV3Ids(int[][] templateV3Ids) {
        this.templateV3Ids = templateV3Ids;
    }

    public String getStampIdsText() {
        return stampIdsText;
    }

    public void setFrameIdsText(String frameIdsText) {
        this.frameIdsText = frameIdsText;
    }

    public String getFrameIds() {
        return JsonUtils.toJsonString(frameIds);
    }

    public void parseBgIds(String bgIdsJson) {
        bgIds = JsonUtils.parseIntMatrix(bgIdsJson);
    }

    public String getFrameIdsText() {
        return frameIdsText;
    }

    public void setBgIdsText(String bgIdsText) {
        this.bgIdsText = bgIdsText;
    }

    public String getBgIds() {
        return JsonUtils.toJsonString(bgIds);
    }

    public void parseLabelIds(String labelIdsJson) {
        labelIds = JsonUtils.parseIntMatrix(labelIdsJson);
    }

    public String getBgIdsText() {
        return bgIdsText;
    }

    public void setLabelIdsText(String labelIdsText) {
        this.labelIdsText = labelIdsText;
    }

    public String getLabelIds() {
        return JsonUtils.toJsonString(labelIds);
    }

    public void parseTemplateIds(String templateIdsJson) {
        templateIds = JsonUtils.parseIntMatrix(templateIdsJson);
    }

    public String getLabelIdsText() {
        return labelIdsText;
    }

    public void setTemplateIdsText(String templateIdsText) {
        this.templateIdsText = templateIdsText;
    }

    public String getTemplateIds() {
        return JsonUtils.toJsonString(templateIds);
    }

    public void parseTemplateV2Ids(String templatesJson) {
        templateV2Ids = JsonUtils.parseIntMatrix(templatesJson);
    }

    public String getTemplateIdsText() {
        return templateIdsText;
    }

    public void setTemplateV2IdsText(String templateV2IdsText) {
        this.templateV2IdsText = templateV2IdsText;
    }

    public String getTemplateV2Ids() {
        return JsonUtils.toJsonString(templateV2Ids);
    }

    public void parseTemplateV3Ids(String templateV3IdsJson) {
        templateV3Ids = JsonUtils.parseIntMatrix(templateV3IdsJson);
    }

    public String getTemplateV2IdsText() {
        return templateV2IdsText;
    }

    public void setTemplateV3IdsText(String templateV3IdsText) {
        this.templateV3IdsText = templateV3IdsText;
    }

    public String getTemplateV3IdsText() {
        return templateV3IdsText;
    }

    public void setAdsUrl(String adsUrl) {
        this.adsUrl = adsUrl;
    }

    public String getAdsUrl() {
        return adsUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTemplateV3Ids() {
        return JsonUtils.toJsonString(templateV3Ids);
    }

    public int getVersion() {
        return version;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Adds to storage each asset number in the seven matrices that has no stored row yet for this
     * brand, then saves the brand. Numbers already stored are matched by type and three-digit
     * name, so a repeat run adds only new numbers.
     */
    public void buildAssetList() {
        List<BrandAsset> assetList = new ArrayList<>();
        BrandAssetDao assetDao = new BrandAssetDao();

        // Keys have the form type-name, such as "1-007" for stamp 7, matching the key built in the
        // loop below.
        Set<String> assetSet = assetDao.getAssetKeys(keyStr);

        // The order must match assetTypes, so that index a pairs each matrix with its type number.
        int[][][] assetIdsList = {
                stampIds,
                frameIds,
                bgIds,
                labelIds,
                templateIds,
                templateV2Ids,
                templateV3Ids
        };

        int[] assetTypes = {
                1,
                2,
                3,
                4,
                5,
                6,
                7,
        };

        for (int a = 0; a < assetIdsList.length; a++) {
            int assetType = assetTypes[a];
            int[][] assetIdsArray = assetIdsList[a];
            // A kind that was never set or parsed adds nothing.
            if (assetIdsArray == null) {
                continue;
            }
            for (int b = 0; b < assetIdsArray.length; b++) {
                int[] assetIds = assetIdsArray[b];
                // Empty rows add nothing and do not change the sort value of other rows.
                if (assetIds == null || assetIds.length <= 0) {
                    continue;
                }
                int presentSort = 0;
                // Example: rows {{1,2},{10,11}} give assets 1 and 2 with presentSort 0 and assets
                // 10 and 11 with presentSort 10.
                if (b > 0) {
                    presentSort = assetIds[0];
                }
                for (int assetId : assetIds) {
                    // Zero-padded to three digits, so 7 becomes "007", which serves as both the
                    // asset name and part of the lookup key. assetSet is not updated inside the
                    // loop, so a number listed twice in one run yields two entries.
                    String name = String.format(Locale.US, "%03d", assetId);
                    String key = String.format(Locale.US, "%d-%s", assetType, name);
                    if (assetSet.contains(key)) {
                        continue;
                    }
                    BrandAsset asset = null;
                    // Unlocked numbers are built by BrandManager.createAssetItem, and the null
                    // check below drops any null it returns. Locked numbers get a placeholder that
                    // is marked as held in storage and not yet downloaded.
                    if (BrandManager.isBrandUnlocked(keyStr, assetType, assetId)) {
                        asset = BrandManager.createAssetItem(keyStr, assetType, presentSort, assetId);
                    } else {
                        asset = new BrandAsset();
                        asset.setKeyStr(keyStr);
                        asset.setType(assetType);
                        asset.setPresentSort(presentSort);
                        asset.setLocation(2);
                        asset.setName(name);
                        asset.setDownloaded(false);
                    }
                    if (asset != null) {
                        assetList.add(asset);
                    }
                }
            }
        }

        // All new rows are saved in one call before the brand itself is saved.
        assetDao.saveAll(assetList);

        // The brand is saved with available set to false after its asset rows are stored.
        setAvailable(false);
        BrandDao brandDao = new BrandDao();
        brandDao.saveBrand(this);

    }

    public boolean isReady() {
        return ready;
    }

    public String getMessage() {
        return message;
    }

    public boolean isBusy() {
        return busy;
    }
}

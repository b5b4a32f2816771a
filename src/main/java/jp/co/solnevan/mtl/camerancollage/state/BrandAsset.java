/*
 * Describes one brand asset item, such as a stamp, frame, background, label or one of three
 * template kinds, chosen by an integer type. It turns keyStr, type and name into a relative path,
 * a file name, a numeric index and a pixel resolution, while getLocationPrefix supplies the root
 * folder for built-in or storage-held items. Most members are plain getters and setters. The
 * derived values read type, name and keyStr, so these must be set before any of them is called.
 */
package jp.co.solnevan.mtl.camerancollage.state;

import java.util.Locale;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;

/**
 * ブランド関連素材.
 *
 * <p>スタンプ、フレーム、背景、ラベル、テンプレートのいずれか.</p>
 */
public class BrandAsset {

    private long id;
    private String keyStr;
    private int type; // 1 stamp / 2 frame / 3 bg / 4 label / 5 template / 6 templateV2 / 7 templateV3
    private int presentSort;
    private String name;
    private int location; // 1=asset,2=storage
    private boolean downloaded;
    private long timestamp;
    private String extra;
    /**
     * Placed between the type folder and the folder argument in buildPath; it starts empty, so it
     * adds nothing unless set.
     */
    private String prefix = "";

    public long getId() {
        return id;
    }

    /**
     * Example: keyStr "abc", type 1, prefix "", folder "thumb/", name "003" and ext null give
     * "abc/stamp/thumb/003.png". An unknown type leaves out the type folder, and no separator is
     * added between folder and name.
     */
    public String buildPath(String folder, String ext) {
        String prefix0 = null;
        switch (type) {
            case 1:
                prefix0 = "stamp/";
                break;
            case 2:
                prefix0 = "frame/";
                break;
            case 3:
                prefix0 = "bg/";
                break;
            case 4:
                prefix0 = "label/";
                break;
            case 5:
                prefix0 = "template/";
                break;
            case 6:
                prefix0 = "templateV2/";
                break;
            case 7:
                prefix0 = "templateV3/";
                break;
        }
        if (prefix0 == null) {
            prefix0 = "";
        }
        // A null ext means ".png"; otherwise the dot is added here, so ext is passed without one.
        String ext0 = ext == null ? ".png" : "." + ext;
        return keyStr + "/" + prefix0 + prefix + folder + name + ext0;
    }

    /**
     * アセット種別定数をセット.
     *
     * @param type アセット種別定数.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKeyStr(String keyStr) {
        this.keyStr = keyStr;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getKeyStr() {
        return keyStr;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 名前を指定.
     *
     * @param name 名前.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setPresentSort(int presentSort) {
        this.presentSort = presentSort;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getLocation() {
        return location;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * 名前を取得.
     *
     * @return 名前.
     */
    public String getName() {
        return name;
    }

    public String buildDefaultPath(String folder) {
        return buildPath(folder, null);
    }

    /**
     * Removes every "b", not only a leading one, then parses the rest, so "b012" gives 12. Any
     * failure, including a null name or non-digit text, leaves the result at 0.
     */
    public int getNumber() {
        int number = 0;
        try {
            String s = name;
            if (name.startsWith("b")) {
                s = name.replace("b", "");
            }
            number = Integer.valueOf(s);
        } catch (Exception ignored) {
        }
        return number;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * 提供順を取得.
     *
     * @return 提供順を取得.
     */
    public int getPresentSort() {
        return presentSort;
    }

    public String getExtra() {
        return extra;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Location 1 maps to the fixed built-in folder and 2 to the brand directory from StorageUtils
     * plus "/"; any other value gives an empty prefix.
     */
    public String getLocationPrefix() {
        String prefix = "";
        if (location == 1) {
            prefix = "builtin_brands/";
        } else if (location == 2) {
            prefix = StorageUtils.getBrandDir(null) + "/";
        }
        return prefix;
    }

    public String getDefaultPath() {
        return buildDefaultPath("");
    }

    /**
     * Type 2 and any unknown type have no case here and throw RuntimeException, so callers must
     * check the type first.
     */
    public int getResolution() {
        int resolution;
        switch (type) {
            case 1:
                resolution = 240;
                break;
            case 3:
                resolution = 640;
                break;
            case 4:
                resolution = 320;
                break;
            case 5:
                resolution = 480;
                break;
            case 6:
                resolution = 320;
                break;
            case 7:
                resolution = 320;
                break;
            default:
                throw new RuntimeException("unsupported type:" + type);
        }
        return resolution;
    }

    /**
     * 想定されるアセットファイル名を求める.
     *
     * @return アセットファイル名.
     */
    public String getFileName() {
        // Unknown types fall through the switch and return the empty string.
        String file = "";
        switch (type) {
            case 1:
                // Stamp names are padded to two digits. With keyStr "abc", "b3" gives "abc_s03"
                // and a plain "7" gives "brand_abc_s07_download". Non-numeric text throws
                // NumberFormatException.
                if (name.startsWith("b")) {
                    String t = name.replace("b", "");
                    String n = String.format(Locale.US, "%02d", Integer.parseInt(t));
                    file = keyStr + "_s" + n;
                } else {
                    String n = String.format(Locale.US, "%02d", Integer.parseInt(name));
                    file = "brand_" + keyStr + "_s" + n + "_download";
                }
                break;
            case 2:
                // Frames replace every "b0" with "5", so "b012" gives "abc_f512". Other names lose
                // only their first character, so "f12" gives "abc_f12".
                String t = (String) (name.startsWith("b") ? name.replace("b0", "5") : name.subSequence(1, name.length()));
                file = keyStr + "_f" + t;
                break;
            case 3:
                // Backgrounds, and labels below, drop "b0" instead, so "b012" gives "abc_b12".
                t = (String) (name.startsWith("b") ? name.replace("b0", "") : name.subSequence(1, name.length()));
                file = keyStr + "_b" + t;
                break;
            case 4:
                t = (String) (name.startsWith("b") ? name.replace("b0", "") : name.subSequence(1, name.length()));
                file = keyStr + "_l" + t;
                break;
            case 5:
                // Template kinds remove every "b", so "b3" gives "abc_t3". The V2 and V3 cases add
                // "_v2_" or "_v3_" before the "t".
                t = (String) (name.startsWith("b") ? name.replace("b", "") : name.subSequence(1, name.length()));
                file = keyStr + "_t" + t;
                break;
            case 6:
                t = (String) (name.startsWith("b") ? name.replace("b", "") : name.subSequence(1, name.length()));
                file = keyStr + "_v2_t" + t;
                break;
            case 7:
                t = (String) (name.startsWith("b") ? name.replace("b", "") : name.subSequence(1, name.length()));
                file = keyStr + "_v3_t" + t;
                break;
        }
        return file;
    }

    @Override
    public String toString() {
        String t;
        switch (type) {
            case 1:
                t = "stamp";
                break;
            case 2:
                t = "frame";
                break;
            case 3:
                t = "bg";
                break;
            case 4:
                t = "label";
                break;
            case 5:
                t = "template";
                break;
            case 6:
                t = "templateV2";
                break;
            case 7:
                t = "templateV3";
                break;
            default:
                t = "unknown";
                break;
        }
        // Location values other than 1 and 2 print as unknown.
        String loc = location == 1 ? "asset" : location == 2 ? "strage" : "unknown";
        String dl = downloaded ? "done" : "yet";
        return "bae:id=" + id + " keyStr=" + keyStr + " type=" + t + " presentSort=" + presentSort + " name=" + name + " loc=" + loc + " dl=" + dl;
    }

}

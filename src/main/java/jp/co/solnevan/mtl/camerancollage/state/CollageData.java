/*
 * Serializable record of one collage's metadata: id, name, canvas width and height, draft flag,
 * path, ratio, modified time, kind and template ids. Each field is written through its own setter
 * and read back through a getter; only the template ids are converted on the way in, from a
 * comma-separated string into a long array.
 */
package jp.co.solnevan.mtl.camerancollage.state;

import android.text.TextUtils;

import java.io.Serializable;

public class CollageData implements Serializable {
    private long id;

    private String name;

    private int canvasWidth;
    private int canvasHeight;
    private boolean draft;

    private String path;
    private float ratio;
    private long modifiedTime;

    private long[] templateIds;
    private int kind;

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public String getName() {
        return name;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getKind() {
        return kind;
    }

    public void setCanvasHeight(int canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    /**
     * Parses text such as "3,17" into {3, 17}; null or empty text stores null, not an empty array.
     * Long.valueOf throws NumberFormatException for a piece such as " 4" or an empty leading piece
     * from ",3", after the new array has already been assigned.
     */
    public void setTemplateIds(String templateIds) {
        if (TextUtils.isEmpty(templateIds)) {
            this.templateIds = null;
            return;
        }
        final String[] ids = templateIds.split(",");
        // split never returns null, but text made only of commas, such as ",,", splits into zero
        // pieces because split drops trailing empty strings, so that case also stores null.
        if (ids == null || ids.length == 0) {
            this.templateIds = null;
            return;
        }
        this.templateIds = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            this.templateIds[i] = Long.valueOf(ids[i]);
        }
    }

    public boolean isDraft() {
        return draft;
    }

    public String getPath() {
        return path;
    }

    public float getRatio() {
        return ratio;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the stored array itself, or null when no ids were set.
     */
    public long[] getTemplateIds() {
        return templateIds;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }
}

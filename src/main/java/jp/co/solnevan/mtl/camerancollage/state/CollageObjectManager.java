/*
 * Keeps the list of objects drawn on one collage, plus a trash list of removed objects that can be
 * taken back by id, and a dirty flag. Most mutating methods set the flag, re-sort with
 * ZOrderComparator and call the single ChangeListener. The comparator groups objects by kind and
 * then by z index, so z indexes only order objects within a group. Canvas size, id and draft state
 * go through a CollageData that must be supplied with setCollageData before those calls. Objects
 * moved to the trash are disposed; releaseTrashBitmaps and disposeAll free them further.
 */
package jp.co.solnevan.mtl.camerancollage.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.collage.BgObject;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.ImageObject;
import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.LayoutInfo;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateBgObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateObject;
import jp.co.solnevan.mtl.camerancollage.task.CollectionUtils;

public class CollageObjectManager {

    /**
     * Null until setCollageData is called; the canvas, draft and id methods dereference it.
     */
    private CollageData collageData;

    public static interface ChangeListener {
        public void onChanged();
    }

    private ChangeListener listener;

    /**
     * objects is kept in drawing order by the comparator; removedObjects holds objects taken off
     * the canvas so takeRemovedById can return them.
     */
    private List<CollageObject> objects;
    private List<CollageObject> removedObjects;
    /**
     * Set by the mutating methods and cleared only through setDirty.
     */
    private boolean dirty;
    private LayoutInfo layoutInfo;

    public CollageObjectManager() {
        objects = Collections.synchronizedList(new ArrayList<CollageObject>());
        removedObjects = Collections.synchronizedList(new ArrayList<CollageObject>());
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void setCollageData(CollageData collageData) {
        this.collageData = collageData;
    }

    public void setCanvasWidth(int w) {
        collageData.setCanvasWidth(w);
    }

    public void setCanvasHeight(int h) {
        collageData.setCanvasHeight(h);
    }

    /**
     * Moves the first BgObject found to the trash and disposes it, then inserts obj at the front
     * and pulls it out of the trash in case it came from there. Passing null only removes the old
     * background.
     */
    public void setBackground(BgObject obj) {
        dirty = true;
        for (CollageObject o : objects) {
            if (o instanceof BgObject) {
                objects.remove(o);
                removedObjects.add(o);
                o.dispose();
                // Leaving the for-each right after removing from the list avoids a
                // ConcurrentModificationException on the next step.
                break;
            }
        }
        if (obj != null) {
            objects.add(0, obj);
            removedObjects.remove(obj);
        }
        Collections.sort(objects, comparator);

        // Renumbers densely after sorting, so [bg, photoA, photoB] gets z 1, 2, 3.
        int no = 1;
        for (CollageObject o : objects) {
            o.setZIndex(no);
            no++;
        }

        if (listener != null) {
            listener.onChanged();
        }
    }

    public void addObject(CollageObject obj) {
        dirty = true;
        // size + 1 is above every z index when the numbering is dense, so a plain add lands on top
        // of its group.
        obj.setZIndex(objects.size() + 1);
        if (obj instanceof PhotoObject) {
            PhotoObject photo = (PhotoObject) obj;
            if (photo.isTemplate()) {
                TemplateObject template = getTemplate();
                if (template != null) {
                    // The template photo is placed directly before the template without sorting.
                    // With the template at index 3, the photo goes to index 3 with z 4, and the
                    // template moves to index 4 with z 5.
                    int index = objects.indexOf(template);
                    photo.setZIndex(index + 1);
                    template.setZIndex(index + 2);
                    objects.add(index, obj);
                    if (listener != null) {
                        listener.onChanged();
                    }
                    return;
                }
            }
        }
        objects.add(obj);
        Collections.sort(objects, comparator);
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void replaceObject(CollageObject newObj, CollageObject oldObj) {
        dirty = true;
        // newObj keeps its own z index and the sort places it; removing it from the trash keeps it
        // from being in both lists.
        objects.add(newObj);
        removedObjects.remove(newObj);
        oldObj.dispose();
        objects.remove(oldObj);
        removedObjects.add(oldObj);
        Collections.sort(objects, comparator);
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void setLayoutInfo(LayoutInfo layoutInfo) {
        this.layoutInfo = layoutInfo;
        dirty = true;
    }

    public void setDraftMode(boolean isDraft) {
        collageData.setDraft(isDraft);
        for (CollageObject o : objects) {
            o.setDraft(isDraft);
        }
    }

    public CollageData getCollageData() {
        return collageData;
    }

    /**
     * Searches only the trash. The return straight after the removal stops the loop from advancing
     * over the changed list.
     */
    public CollageObject takeRemovedById(long id) {
        for (CollageObject o : removedObjects) {
            if (o.getId() == id) {
                removedObjects.remove(o);
                return o;
            }
        }
        return null;
    }

    public void removeObject(CollageObject obj) {
        dirty = true;
        obj.dispose();
        objects.remove(obj);
        removedObjects.add(obj);
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public CollageObject getObjectAt(int i) {
        return objects.get(i);
    }

    public void deselectOthers(CollageObject selected) {
        for (CollageObject o : objects) {
            if (o != selected) {
                o.setSelected(false);
            }
        }
        if (listener != null) {
            listener.onChanged();
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public LayoutInfo getLayoutInfo() {
        return layoutInfo;
    }

    /**
     * Lifts obj to the top of its group without notifying the listener. size + 2 exceeds the
     * 1..size numbering left by the last renumber, and the sort and renumber then make it dense
     * again.
     */
    public void restackObject(CollageObject obj) {
        dirty = true;
        if (obj instanceof PhotoObject) {
            if (layoutInfo != null && layoutInfo.getLayoutId() != null
                    && !layoutInfo.getLayoutId().equals("")) {
                if (((PhotoObject) obj).isLayout()) {
                    // For a layout photo, while a non-empty layout id is set, the photo is
                    // detached from its layout slot. Its position, rotation and scale are read
                    // before replacePhotoObjectToNull and written back after it, so it keeps its
                    // placement.
                    float x = obj.getX();
                    float y = obj.getY();
                    float rotation = obj.getRotation();
                    float scaleX = obj.getScaleX();
                    float scaleY = obj.getScaleY();
                    layoutInfo.replacePhotoObjectToNull((PhotoObject) obj);
                    obj.setPos(x, y);
                    obj.setRotation(rotation);
                    obj.setScale(scaleX, scaleY);
                }
            }
        }
        obj.setZIndex(objects.size() + 2);
        Collections.sort(objects, comparator);
        int no = 1;
        for (CollageObject o : objects) {
            o.setZIndex(no);
            no++;
        }
    }

    public int getCanvasHeight() {
        return collageData.getCanvasHeight();
    }

    public int getCanvasWidth() {
        return collageData.getCanvasWidth();
    }

    public int getObjectCount() {
        return objects.size();
    }

    /**
     * Only TemplateObject and TemplateBgObject are skipped, so a background or a template photo
     * alone makes this return true.
     */
    public boolean hasUserObjects() {
        for (CollageObject o : objects) {
            if (o instanceof TemplateObject)
                continue;
            if (o instanceof TemplateBgObject)
                continue;
            return true;
        }
        return false;
    }

    public CollageObject getSelectedObject() {
        for (CollageObject o : objects) {
            if (o.isSelected())
                return o;
        }
        return null;
    }

    /**
     * Frees the images and filters of trashed objects but leaves them in the trash so they can
     * still be taken back. An object matching several of these types goes through each matching
     * release.
     */
    public void releaseTrashBitmaps() {
        if (!CollectionUtils.isNullOrEmpty(removedObjects)) {
            for (CollageObject o : removedObjects) {
                if (o instanceof ImageObject)
                    ((ImageObject) o).releaseBitmap();
                if (o instanceof LabelTextObject)
                    ((LabelTextObject) o).releaseBitmap();
                if (o instanceof PhotoObject)
                    ((PhotoObject) o).releaseFilter();
            }
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass the dirty flag, the
     * listener and the sort.
     */
    public List<CollageObject> getObjects() {
        return objects;
    }

    public List<CollageObject> getRemovedObjects() {
        return removedObjects;
    }

    public long getCollageId() {
        return collageData.getId();
    }

    public boolean hasLabelText() {
        if (objects != null) {
            for (CollageObject o : objects) {
                if (o instanceof LabelTextObject) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public List<PhotoObject> getPhotos() {
        List<PhotoObject> r = new ArrayList<PhotoObject>();
        for (CollageObject o : objects) {
            if (o instanceof PhotoObject) {
                r.add((PhotoObject) o);
            }
        }
        return r;
    }

    public List<PhotoObject> getNonTemplatePhotos() {
        List<PhotoObject> r = new ArrayList<PhotoObject>();
        for (CollageObject o : objects) {
            if (o instanceof PhotoObject) {
                PhotoObject p = (PhotoObject) o;
                if (!p.isTemplate()) {
                    r.add(p);
                }
            }
        }
        return r;
    }

    public BgObject getBackground() {
        for (CollageObject o : objects) {
            if (o instanceof BgObject) {
                return (BgObject) o;
            }
        }
        return null;
    }

    public TemplateObject getTemplate() {
        for (CollageObject o : objects) {
            if (o instanceof TemplateObject) {
                return (TemplateObject) o;
            }
        }
        return null;
    }

    public CollageObject findById(long id) {
        for (CollageObject o : objects) {
            if (o.getId() == id)
                return o;
        }
        return null;
    }

    public void removeTemplateObjects() {
        dirty = true;
        // Walks backwards by index so that removals do not shift entries not yet visited. Template
        // and template background objects are dropped without being disposed or trashed; template
        // photos go to the trash, disposed.
        for (int i = objects.size() - 1; i >= 0; i--) {
            CollageObject o = objects.get(i);
            if (o instanceof TemplateObject || o instanceof TemplateBgObject) {
                objects.remove(o);
            } else if (o instanceof PhotoObject && ((PhotoObject) o).isTemplate()) {
                objects.remove(o);
                removedObjects.add(o);
                o.dispose();
            }
        }
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void deselectAll() {
        for (CollageObject o : objects) {
            o.setSelected(false);
        }
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Disposes and clears both lists, so nothing can be taken back afterwards.
     */
    public void disposeAll() {
        for (CollageObject o : objects) {
            o.dispose();
        }
        objects.clear();
        for (CollageObject o : removedObjects) {
            o.dispose();
        }
        removedObjects.clear();
    }

    /**
     * Orders objects by kind priority, lowest first: background -100, template background -50,
     * template photo -45, template -40, layout photo -10, everything else 0. A photo that is both
     * layout and template gets -45 because the template check runs second. Equal priorities fall
     * back to z index. For example, a template photo with z 9 sorts before an ordinary photo with
     * z 2, because -45 - 0 is negative.
     */
    public static class ZOrderComparator implements Comparator {
        public int compareZ(CollageObject o1, CollageObject o2) {
            int p1 = 0, p2 = 0;

            if (o1 instanceof BgObject) {
                p1 = -100;
            } else if (o1 instanceof TemplateBgObject) {
                p1 = -50;
            } else if (o1 instanceof TemplateObject) {
                p1 = -40;
            } else if (o1 instanceof PhotoObject) {
                PhotoObject photo = (PhotoObject) o1;
                if (photo.isLayout())
                    p1 = -10;
                if (photo.isTemplate())
                    p1 = -45;
            }

            if (o2 instanceof BgObject) {
                p2 = -100;
            } else if (o2 instanceof TemplateBgObject) {
                p2 = -50;
            } else if (o2 instanceof TemplateObject) {
                p2 = -40;
            } else if (o2 instanceof PhotoObject) {
                PhotoObject photo = (PhotoObject) o2;
                if (photo.isLayout())
                    p2 = -10;
                if (photo.isTemplate())
                    p2 = -45;
            }

            if (p1 != p2)
                return p1 - p2;

            return o1.getZIndex() - o2.getZIndex();
        }

        /**
         * Raw Comparator: anything that is not a CollageObject makes the cast throw
         * ClassCastException.
         */
        @Override
        public int compare(Object o1, Object o2) {
            return compareZ((CollageObject) o1, (CollageObject) o2);
        }
    }

    /**
     * Shared by all instances; it holds no state.
     */
    private final static ZOrderComparator comparator = new ZOrderComparator();

    public void sortObjects() {
        Collections.sort(objects, comparator);
    }

    /**
     * Layout photos, backgrounds, templates and template backgrounds are left where they are,
     * though dirty is still set. For the others, each fixed object at index i sets last to i + 2,
     * and every movable one gets z i + 2. Tracing [bg, layoutPhoto, photoA, photoB] with photoB
     * sent back: last ends at 3, photoA gets 4, and photoB gets 3, so it sorts ahead of photoA.
     * The listener is not called.
     */
    public void sendToBack(CollageObject obj) {
        dirty = true;

        if (obj instanceof PhotoObject && ((PhotoObject) obj).isLayout()) {
            return;
        }

        if (!(obj instanceof BgObject) && !(obj instanceof TemplateObject)
                && !(obj instanceof TemplateBgObject)) {
            int last = 1;
            int size = objects.size();
            for (int i = 0; i < size; i++) {
                CollageObject p = objects.get(i);
                if ((p instanceof PhotoObject && ((PhotoObject) p).isLayout())
                        || (p instanceof BgObject) || p instanceof TemplateObject
                        || p instanceof TemplateBgObject) {
                    last = i + 2;
                } else {
                    p.setZIndex(i + 2);
                }
            }
            obj.setZIndex(last);
            sortObjects();
        }
    }
}

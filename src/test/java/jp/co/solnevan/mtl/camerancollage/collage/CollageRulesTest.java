/*
 * Exercises collage rules that need no view: text alignment codes, the built-in photo layout
 * tables, point rotation, and the modifier chain that animates an object's scale.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Rect;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.solnevan.mtl.camerancollage.collage.modifier.AnimationScaleModifier;

@RunWith(RobolectricTestRunner.class)
public class CollageRulesTest {

    @Test
    public void alignCodesRoundTripAndUnknownIsCentre() {
        // The array index is the code: center 0, left 1, right 2; both directions must agree for
        // each.
        String[] names = {"center", "left", "right"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(i, BaseTextObject.convertAlign(names[i]));
            assertEquals(names[i], BaseTextObject.convertAlignToString(i));
        }
        // An unknown name and a null name both fall back to code 0, the centre.
        assertEquals(0, BaseTextObject.convertAlign("justify"));
        assertEquals(0, BaseTextObject.convertAlign(null));
    }

    @Test
    public void everyLayoutHasOneCellPerPhotoInsideItsCanvas() {
        // The canvas is 640x640 when square and 640x960 otherwise; each photo count from 1 to 10
        // must have at least one layout.
        for (boolean square : new boolean[] {true, false}) {
            for (int count = 1; count <= 10; count++) {
                List<String> keys = PhotoLayout.getLayoutKeys(square, count);
                assertTrue(keys.size() > 0);
                for (String key : keys) {
                    List<Rect> rects = PhotoLayout.getLayoutRect(key);
                    assertEquals(key, count, rects.size());
                    int area = 0;
                    for (Rect r : rects) {
                        assertTrue(key, new Rect(0, 0, 640, square ? 640 : 960).contains(r));
                        area += r.width() * r.height();
                    }
                    // Each cell lies inside the canvas and the cell areas add up to exactly the
                    // canvas area, e.g. 640 * 960 = 614400 for a tall canvas.
                    assertEquals(key, 640 * (square ? 640 : 960), area);
                    assertEquals(square ? 640 : 960, PhotoLayout.getLayoutMaxHeight(key));
                }
            }
        }
        // Eleven photos have no layout, an empty or unknown key gives null cells, yet the max
        // width and height for an unknown key still come back positive.
        assertEquals(0, PhotoLayout.getLayoutCount(true, 11));
        assertNull(PhotoLayout.getLayoutRect(""));
        assertNull(PhotoLayout.getLayoutRect("s2_9"));
        assertTrue(PhotoLayout.getLayoutMaxWidth("") > 0 && PhotoLayout.getLayoutMaxHeight("") > 0);
    }

    @Test
    public void pos2dRotatesLikeMatrixPostRotate() {
        // Rotating (30, 10) by 75 degrees must land within 0.001 of where Matrix.postRotate maps
        // the same point about the origin.
        Pos2d p = new Pos2d(30, 10);
        p.rotate(75);
        float[] q = {30, 10};
        Matrix m = new Matrix();
        m.postRotate(75);
        m.mapPoints(q);
        assertEquals(q[0], p.getX(), 0.001f);
        assertEquals(q[1], p.getY(), 0.001f);
    }

    @Test
    public void modifiersRunInTurnAndStopTheUpdate() {
        CollageObject o = new CollageObject(0, 0, 10, 10);
        final int[] finished = {0};
        // A 16 ms update reaches 0.75, halfway from 1 to 0.5, so the 32 acts as the duration; the
        // finish hook is overridden to count calls.
        o.addModifier(new AnimationScaleModifier(32, 1, 1, 0.5f, 0.5f, 16) {
            @Override
            public void onModifierFisnish(CollageObject object) {
                finished[0]++;
            }
        });
        o.addModifier(new AnimationScaleModifier(32, 0.5f, 0.5f, 1, 1));
        o.setUpdateing(true);
        o.update(16);
        assertEquals(0.75f, o.getAnimationScaleX(), 0.001f);
        o.update(16);
        o.update(16);
        // After three 16 ms steps the first modifier has ended at 0.5 and fired its hook exactly
        // once.
        assertEquals(0.5f, o.getAnimationScaleY(), 0.001f);
        assertEquals(1, finished[0]);
        o.update(32);
        // A 32 ms step brings the second modifier back to scale 1, and the next update, with both
        // done, clears the updating flag.
        assertEquals(1f, o.getAnimationScaleX(), 0.001f);
        o.update(16);
        assertFalse(o.isUpdating());
    }
}

/*
 * Runs each filter id from 1 to CCImageFilterGroup.count() on a flat grey 40x30 bitmap, requiring
 * an output of the same size with a changed centre pixel. After dispose the same filter must
 * return the input bitmap object itself.
 */
package jp.co.solnevan.mtl.camerancollage.collage.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter.CCImageFilterGroup;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {

    @Test
    public void everyFilterRunsItsTexturedChainAndPassesThroughAfterDispose() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A uniform opaque grey means any filter that changes colour changes the sampled centre
        // pixel at (20, 15).
        src.eraseColor(0xFFC0C0C0);
        for (int id = 1; id <= CCImageFilterGroup.count(); id++) {
            ImageFilter filter = new ImageFilter(context, id);
            assertEquals(id, filter.getFilterId());

            Bitmap out = filter.filter(src, null);
            assertEquals(40, out.getWidth());
            assertEquals(30, out.getHeight());
            assertNotEquals("filter " + id, src.getPixel(20, 15), out.getPixel(20, 15));

            filter.dispose();
            // After dispose no filtering happens: the very object passed in comes back, not a
            // copy.
            assertSame(src, filter.filter(src, null));
        }
    }
}

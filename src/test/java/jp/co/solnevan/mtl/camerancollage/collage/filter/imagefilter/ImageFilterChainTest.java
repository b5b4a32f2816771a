package jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterChainTest {

    @Test
    public void everyFilterTypeRunsItsChainAndStopsAfterDispose() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        src.eraseColor(0xFF808080);
        for (int position = 1; position <= CCImageFilterGroup.count(); position++) {
            CCImageFilterGroup.FilterType type = CCImageFilterGroup.type(position);
            CCImageFilter filter = CCImageFilterGroup.createFilterForType(context, type);
            assertEquals(type, CCImageFilterGroup.type(filter));

            Bitmap out = filter.apply(src);
            assertNotSame(src, out);
            assertEquals(40, out.getWidth());
            assertEquals(30, out.getHeight());

            filter.dispose();
            assertSame(src, filter.apply(src));
        }
    }
}

package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** From the start the shelf shows the built-in brand's cover, and a tap opens that brand. */
    @Test
    public void coverTapOpensTheBrandsCollageScreen() throws Exception {
        Activity home = StartApp.launch();
        ImageView cover = (ImageView) home.findViewById(R.id.imageView_magazine);
        Bitmap builtin;
        try (InputStream in = home.getAssets().open("builtin_brands/default/brand_cover.png")) {
            builtin = BitmapFactory.decodeStream(in);
        }
        assertEquals(builtin.getPixel(20, 20), ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(20, 20));

        cover.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateCollageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new BrandDao().getBrandByKey("default").getId(), started.getLongExtra("extra_brand_id", 0));
    }
}

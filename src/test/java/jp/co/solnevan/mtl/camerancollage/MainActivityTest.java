/*
 * Runs one home-screen journey through small tap and back helpers, each followed by a second of
 * looper time. It then compares the cover with the packaged asset and reads the intent that the
 * cover tap starts.
 */
package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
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

    /**
     * Unlike the tap helpers in the other tests, this one does not assert the click's result.
     */
    private static void tap(Activity home, int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A back press, then one second of looper time for the transition to finish.
     */
    private static void back(Activity home) {
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * From the start the shelf shows the built-in brand's cover, one cover still after Info,
     * About and Album were opened and left, and a tap opens that brand.
     */
    @Test
    public void coverTapOpensTheBrandsCollageScreen() throws Exception {
        Activity home = StartApp.launch();
        tap(home, R.id.btn_main_info);
        tap(home, R.id.btn_info_about_us);
        back(home);
        back(home);
        tap(home, R.id.btn_main_album);
        back(home);
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.magazine_container)).getChildCount());
        ImageView cover = (ImageView) home.findViewById(R.id.imageView_magazine);
        assertTrue(cover.isShown());
        Bitmap builtin;
        try (InputStream in = home.getAssets().open("builtin_brands/default/brand_cover.png")) {
            builtin = BitmapFactory.decodeStream(in);
        }
        // One pixel at (20, 20) is compared between the cover shown and the asset decoded straight
        // from the packaged assets.
        assertEquals(builtin.getPixel(20, 20), ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(20, 20));

        cover.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateCollageActivity.class.getName(), started.getComponent().getClassName());
        // The started intent names the brand by its database id under "extra_brand_id".
        assertEquals(new BrandDao().getBrandByKey("default").getId(), started.getLongExtra("extra_brand_id", 0));
    }
}

package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerActivityTest {

    /** The editor's "add photo" opens the picker, and the photo picked there lands on the canvas. */
    @Test
    public void pickedPhotoIsAddedToTheCollage() throws Exception {
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CollageEditActivity.class);
        edit.putExtra("frag", 1);
        edit.putExtra("brand_id", new BrandDao().getBrandByKey("default").getId());
        CollageEditActivity editor = Robolectric.buildActivity(CollageEditActivity.class, edit).setup().get();
        File photo = new File(editor.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        editor.onAddPhotoClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        picker.returnPickedUris(new String[]{photo.getAbsolutePath()});
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        CollageObjectManager collage = ReflectionHelpers.getField(editor, "collageData");
        int photos = 0;
        for (int wait = 0; wait < 50 && photos == 0; wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            photos = 0;
            for (Object object : collage.getObjects()) {
                photos += object instanceof PhotoObject ? 1 : 0;
            }
        }
        assertEquals(1, photos);
    }
}

package jp.co.solnevan.mtl.camerancollage;

import android.content.Intent;
import android.os.Bundle;

import jp.co.solnevan.mtl.camerancollage.fragment.PhotoSourceFragment;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/**
 * Picks photos for the editor. Extras: "pickmode" (1 one photo, 2 up to ten) and "use_mode",
 * both handed back with the picked paths in "picked_uris". The photo sources list is the root in
 * fragment_content, a photo grid opens over it in fragment_overlay and tutorials show in
 * fragment_tutorial. Fragment results (camera, file picker) reach the fragment that asked.
 */
public class PhotoPickerActivity extends BaseActivity {

    private int pickMode;

    private int useMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        pickMode = getIntent().getIntExtra("pickmode", 1);
        useMode = getIntent().getIntExtra("use_mode", 0);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_content, new PhotoSourceFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClickGuard.release(findViewById(R.id.activity_root));
    }

    public int getPickMode() {
        return pickMode;
    }

    public void returnPickedUris(String[] paths) {
        Intent data = new Intent();
        data.putExtra("picked_uris", paths);
        data.putExtra("pickmode", pickMode);
        data.putExtra("use_mode", useMode);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A tutorial over the list takes no back press. Otherwise the photo grid closes first,
        // and back on the list cancels.
        if (!TutorialManager.isMenuPhotoOrGalleryVisible(this)) {
            super.onBackPressed();
        }
    }
}

package jp.co.solnevan.mtl.camerancollage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import jp.co.solnevan.mtl.camerancollage.fragment.AlbumFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.BooksFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.InformationFragment;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/**
 * Home screen: a header image over shelf_content, which holds the brand shelf. A cover tap
 * slides the shelf out, and when the slide ends the brand's CreateCollageActivity opens. The
 * header's Album and Info buttons hide the shelf and put those screens into fragment_content;
 * Back returns.
 */
public class MainActivity extends BaseActivity implements BooksFragment.BooksCallback, View.OnClickListener {

    private BooksFragment booksFragment;

    private ImageView headerImage;

    /**
     * Key of the tapped cover, read when the slide-out ends.
     */
    private String selectedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        headerImage = (ImageView) findViewById(R.id.img_main_header);
        findViewById(R.id.btn_main_album).setOnClickListener(this);
        findViewById(R.id.btn_main_info).setOnClickListener(this);
        if (savedInstanceState == null) {
            booksFragment = new BooksFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.shelf_content, booksFragment, BooksFragment.class.getSimpleName())
                    .commit();
        }
        else {
            booksFragment = (BooksFragment) getSupportFragmentManager()
                    .findFragmentByTag(BooksFragment.class.getSimpleName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Slides the shelf back in after a brand screen was opened from it.
        booksFragment.resumeAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClickGuard.release(findViewById(R.id.activity_root));
    }

    public void setHeaderImage(int resId) {
        headerImage.setImageResource(resId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The About and Terms logos leave with their screens.
        headerImage.setImageDrawable(null);
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.canClick()) {
            Fragment screen = v.getId() == R.id.btn_main_album ? AlbumFragment.newInstance() : InformationFragment.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The shelf is hidden, not replaced: it keeps its view, whose onCreateView would add
            // another cover on Back.
            if (!booksFragment.isHidden()) {
                ft.hide(booksFragment);
            }
            ft.replace(R.id.fragment_content, screen)
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }
    }

    @Override
    public void onPageSelected(String pageKey) {
        selectedKey = pageKey;
        booksFragment.hideMagazinePane();
    }

    @Override
    public void onMagazineLoaded() {
    }

    @Override
    public void onAnimationFinished(int animationMode) {
        BrandCatalog brand = new BrandDao().getBrandByKey(selectedKey);
        if (brand != null) {
            Intent intent = new Intent(this, CreateCollageActivity.class);
            intent.putExtra("extra_brand_id", brand.getId());
            startActivity(intent);
        }
    }
}

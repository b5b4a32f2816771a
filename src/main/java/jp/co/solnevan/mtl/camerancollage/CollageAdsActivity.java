package jp.co.solnevan.mtl.camerancollage;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a brand's local ads page, given as a file URL in "extra_path".
 */
public class CollageAdsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage_ads);
        WebView webView = (WebView) findViewById(R.id.webView_ads);
        webView.loadUrl(getIntent().getStringExtra("extra_path"));
    }
}

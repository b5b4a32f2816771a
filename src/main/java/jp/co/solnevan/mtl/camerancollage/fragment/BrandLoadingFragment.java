/*
 * Downloads a brand's missing assets while showing progress, and reports the outcome to a
 * LoadingCallback. newInstance stores the brand code and callback in fields rather than arguments,
 * so an instance recreated by the system starts with neither. onCreateView builds the asset list
 * and URL paths from the brand catalog for that code, or from bgInfo. It then starts a
 * BrandAssetDownloader with this fragment as its listener. Progress drives the indicator, each
 * outcome releases the downloader, and onDestroy cancels one still running. dismiss finds the
 * fragment by TAG, so it must be added under that tag.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.async.BrandAssetDownloader;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.BrandAssets;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.widget.CCBrandDownloadIndicator;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.TouchListener;

/**
 * ブランドアセットを読み込むフラグメント
 */
public class BrandLoadingFragment extends Fragment implements View.OnClickListener, BrandAssetDownloader.DownloadListener {

	/**
	 * Tag that dismiss uses to find the fragment in the manager.
	 */
	public static final String TAG = BrandLoadingFragment.class.getSimpleName();

	/**
	 * When set, the catalog path is used and bgInfo is ignored.
	 */
	private String brandCode;
	private BrandAssets bgInfo;

	private LoadingCallback listener;

	private CCBrandDownloadIndicator indicator;
	/**
	 * Non-null only while a download is running; every outcome and onDestroy clear it.
	 */
	private BrandAssetDownloader downloader;

	private long startTime;

	private View rootView;

	public BrandLoadingFragment() {
	}

	/**
	 * フラグメトのインスタンスを生成します
	 * @param brandCode ブランドID
	 * @param callback リスナー
	 * @return フラグメントのインスタンス
	 */
	public static BrandLoadingFragment newInstance(String brandCode, LoadingCallback callback) {
		BrandLoadingFragment fragment = new BrandLoadingFragment();
		fragment.setBrandCode(brandCode);
		fragment.setListener(callback);
		return fragment;
	}

	/**
	 * Detaches the listener before dropping the reference, so later downloader callbacks no longer
	 * reach this fragment.
	 */
	private void releaseDownloader() {
		if (downloader != null) {
			downloader.setListener(null);
			downloader = null;
		}
	}

	/**
	 * フラグメントを破棄します
	 * @param manager フラグメントマネージャー
	 */
	public static void dismiss(FragmentManager manager) {
		// A null manager is ignored. commitAllowingStateLoss lets the removal go through even
		// after the activity has saved its state.
		if (manager == null) {
			return;
		}
		Fragment fragment = manager.findFragmentByTag(BrandLoadingFragment.TAG);
		if (fragment != null) {
			manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * ブランドコードを保持します
	 * @param brandCode ブランドID
	 */
	private void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
	}

	/**
	 * リスナーを設定します
	 * @param listener リスナー
	 */
	private void setListener(LoadingCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onProgress(float progress) {
		indicator.setProgress(progress);
	}

	@Override
	public void onSuccess() {
		// Notifies the callback first, then releases the downloader.
		if (listener != null) {
			listener.onLoadingComplete();
		}
		releaseDownloader();
	}

	@Override
	public void onCancel() {
		// Only releases, because a user cancel has already notified the callback in onClick.
		releaseDownloader();
	}

	@Override
	public void onFailure() {
		if (listener != null) {
			listener.onLoadingFailure();
		}
		releaseDownloader();
	}

	@Override
	public void onClick(View v) {
		if (!ClickGuard.canClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.btn_cancel:
			// The callback is told about the cancel at once, without waiting for the downloader's
			// own onCancel.
			if (downloader != null) {
				downloader.cancel();
				if (listener != null) {
					listener.onLoadingCancel();
				}
				long elapseTime = System.currentTimeMillis() - startTime;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_brand_loading, container, false);
		root.setOnTouchListener(new TouchListener());
		indicator = (CCBrandDownloadIndicator) root.findViewById(R.id.indicator);

		root.findViewById(R.id.btn_cancel).setOnClickListener(this);

		// The downloader gets the application context, not the activity.
		Context context = getActivity().getApplicationContext();
		BrandAssetDao bgDao = new BrandAssetDao();

		BrandAssetDownloader.BrandAssetPaths paths = new BrandAssetDownloader.BrandAssetPaths();
		List<BrandAsset> downloads = new ArrayList<BrandAsset>();

		paths.storageDir = StorageUtils.getBrandsRootPath();

		if (brandCode != null) {
			BrandDao brandDao = new BrandDao();
			BrandCatalog catalog = brandDao.getBrandByKey(brandCode);
			// With no catalog for the code, no view is returned and no download starts.
			if (catalog == null) {
				return null;
			}
			downloads.addAll(bgDao.findNotDownloaded(brandCode));
			paths.rootUrl = brandCode;
			paths.stampUrl = catalog.getStampIdsText();
			paths.frameUrl = catalog.getFrameIdsText();
			paths.backgroundUrl = catalog.getBgIdsText();
			paths.labelUrl = catalog.getLabelIdsText();
			paths.templateUrl = catalog.getTemplateIdsText();
			paths.templateV2Url = catalog.getTemplateV2IdsText();
			paths.templateV3Url = catalog.getTemplateV3IdsText();
		} else if (bgInfo != null) {
			// The seven lists are paired by index with types 1 to 7, so the third list
			// (backgrounds) gets type 3, the type BgSelectorFragment queries.
			int[][] allRangeCatalog = new int[][] {
					bgInfo.getStampList(),
					bgInfo.getFrameList(),
					bgInfo.getBgList(),
					bgInfo.getLabelList(),
					bgInfo.getTemplateList(),
					bgInfo.getTemplateV2List(),
					bgInfo.getTemplateV3List()
			};
			int[] types = new int[] {
					1,
					2,
					3,
					4,
					5,
					6,
					7
			};

			String keyStr = bgInfo.getName();
			String rootUrl = bgInfo.getKeyStr();
			for (int i = 0; i < allRangeCatalog.length; i++) {
				int[] rangeCatalog = allRangeCatalog[i];
				if (rangeCatalog == null) {
					continue;
				}

				// Every asset in a list shares one present sort, the list's first code.
				int presentSort = rangeCatalog[0];
				int type = types[i];
				for (int assetCode : rangeCatalog) {
					// Codes are zero-padded to three digits: 7 becomes "007", while 1234 stays
					// "1234".
					String name = String.format(Locale.US, "%03d", assetCode);

					// An existing record is reused unless it is already downloaded, in which case
					// it is skipped, so only missing assets are queued.
					BrandAsset asset = bgDao.findByName(keyStr, type, name);
					if (asset == null) {
						asset = new BrandAsset();
					} else if (asset.isDownloaded()) {
						continue;
					}

					asset.setKeyStr(keyStr);
					asset.setType(type);
					asset.setLocation(2);
					asset.setPresentSort(presentSort);
					asset.setName(name);
					asset.setDownloaded(false);
					// The extra holds the root key, which BgSelectorFragment uses to look up the
					// group's present record.
					asset.setExtra(rootUrl);
					downloads.add(asset);
				}
			}

			paths.rootUrl = rootUrl;
			paths.stampUrl = bgInfo.getUrl();
			paths.frameUrl = bgInfo.getStampUrl();
			paths.backgroundUrl = bgInfo.getFrameUrl();
			paths.labelUrl = bgInfo.getBgUrl();
			paths.templateUrl = bgInfo.getLabelUrl();
			paths.templateV2Url = bgInfo.getTemplateUrl();
			paths.templateV3Url = bgInfo.getTemplateV2Url();
		}

		// The downloader reports back through this fragment, which forwards results to the
		// callback.
		downloader = new BrandAssetDownloader(context, paths, downloads, this);
		downloader.execute();
		rootView = root;
		startTime = System.currentTimeMillis();
		return root;
	}

	@Override
	public void onDestroy() {
		// Cancels a running download before releasing it, so no callback arrives after the
		// fragment is gone.
		if (downloader != null) {
			downloader.cancel();
		}
		releaseDownloader();
		super.onDestroy();
		ClickGuard.release(rootView);
		rootView = null;
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * ダウンロード結果を受け取るリスナー
	 */
	public interface LoadingCallback {

		/**
		 * Called when the downloader reports success.
		 */
		public void onLoadingComplete();

		/**
		 * Called when the downloader reports failure.
		 */
		public void onLoadingFailure();

		/**
		 * Called when the user taps cancel while a download is running.
		 */
		public void onLoadingCancel();

	}
}

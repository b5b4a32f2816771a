/*
 * Shows a dialog with one icon-and-label row for each supported e-mail target from EmailShare.
 * Tapping an icon builds an e-mail intent that attaches the file at the path given in the
 * arguments, and hands it to a ShareListener. The listener is the parent fragment if it implements
 * the interface, otherwise the hosting activity if it implements it and is not finishing.
 * Dismissing the dialog also notifies the listener.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.share.EmailShare;
import jp.co.solnevan.mtl.camerancollage.share.EmailShare.EmailTarget;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class MailChooserDialogFragment extends DialogFragment implements OnClickListener {

	/**
	 * onShareIntent receives the finished intent for the caller to start. onDismissed is called
	 * whenever the dialog closes, including after a share.
	 */
	public interface ShareListener {

		void onShareIntent(Intent intent);

		void onDismissed();
	}

	public static final String TAG = MailChooserDialogFragment.class.getSimpleName();

	public static MailChooserDialogFragment newInstance(String filePath) {
		MailChooserDialogFragment fragment = new MailChooserDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString("path", filePath);
		fragment.setArguments(bundle);

		return fragment;
	}

	private String filePath;
	private LinearLayout shareListContainer;

	/**
	 * A parent fragment takes precedence over the activity; returns null when neither qualifies.
	 */
	private ShareListener getShareListener() {
		Fragment fragment = getParentFragment();
		Activity activity = getActivity();

		if (fragment != null && fragment instanceof ShareListener) {
			ShareListener listener = (ShareListener) fragment;
			return listener;
		}

		if (activity != null && !activity.isFinishing() && activity instanceof ShareListener) {
			ShareListener listener = (ShareListener) activity;
			return listener;
		}

		return null;
	}

	@Override
	public void onClick(View v) {
		if (ClickGuard.canClick()) {
			switch(v.getId()) {
				case R.id.img_share_app_name:
					Object tag = v.getTag();
					// The tag is the target type stored on the icon when its row was built; it
					// tells createEmailIntent which target to address.
					if (tag != null && tag instanceof Integer) {
						Integer typeTag = (Integer)tag;
						// filePath is set in onCreateDialog, so it is always present by the time
						// an icon can be tapped.
						Intent intent = EmailShare.createEmailIntent(Uri.fromFile(new File(this.filePath)), typeTag.intValue());

						ShareListener listener = getShareListener();
						if (listener != null) {
							listener.onShareIntent(intent);
						}
					}
					break;
			}
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// パスを取得
		Bundle arguments = getArguments();
		filePath = arguments.getString("path");

		// レイアウトxmlへ変換
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_mail_chooser_dialog, null);

		// リスト追加用のレイアウト設定
		shareListContainer = (LinearLayout)view.findViewById(R.id.share_mail_list);

		// アプリ起動メニューを表示
		List<EmailTarget> shareList = EmailShare.getTargets();
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity().getApplicationContext());
		for (EmailTarget target : shareList) {
			int labelResId = 0;
			// Maps type codes 1, 10, 20, 30 and 2 to label drawables. Any other type hits
			// continue, so no row is built for it.
			switch (target.getType()) {
			case 1:
				labelResId = R.drawable.label_gmail;
				break;
			case 10:
				labelResId = R.drawable.label_carrier_mail_docomo;
				break;
			case 20:
				labelResId = R.drawable.label_carrier_mail_au;
				break;
			case 30:
				labelResId = R.drawable.label_carrier_mail_sb;
				break;
			case 2:
				labelResId = R.drawable.label_share_other;
				break;
			default:
				continue;
			}

			// The container is passed only for layout parameters; the row is attached later by
			// addView.
			final View entry = layoutInflater.inflate(R.layout.fragment_mail_chooser_dialog_item, shareListContainer, false);

			// アプリ名ラベル
			final ImageView labelView = (ImageView) entry.findViewById(R.id.label_share_app_name);

			ScreenInfo screenInfo = ScreenInfo.getInstance();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The sample size comes from the screen's layout mode; a value of 2 decodes the label
			// at half width and half height.
			options.inSampleSize = screenInfo.getLayoutMode();
			options.inPreferredConfig = screenInfo.getConfig(true);

			Bitmap labelBmp = BitmapFactory.decodeResource(getResources(), labelResId, options);
			if (labelBmp != null) {
				labelView.setImageBitmap(labelBmp);
			}

			// Iconエリアに項目を設定
			ImageView iconView = (ImageView) entry.findViewById(R.id.img_share_app_name);

			// アイコンをView事に設定
			if (target.getType() != 2) {
				iconView.setImageDrawable(target.getIcon());
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_other, options);
				iconView.setImageBitmap(bitmap);
			}
			iconView.setTag(target.getType());
			iconView.setOnClickListener(this);

			shareListContainer.addView(entry);
		}

		// レイアウト済みViewを設定したDialogを生成
		Dialog dialog = new Dialog(getActivity(), R.style.CCDialogTheme);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Back and outside touches close the dialog, and onDismiss then notifies the listener.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		dialog.setContentView(view);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		ShareListener listener = getShareListener();
		if (listener != null) {
			listener.onDismissed();
		}
	}

}

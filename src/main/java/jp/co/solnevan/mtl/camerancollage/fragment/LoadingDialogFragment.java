/*
 * Shows a modal loading dialog with no title bar, holding a looping loading animation. The user
 * cannot close it with the back key or by touching outside it, so code must dismiss it. The
 * animation is started when the dialog is built and stopped when the fragment's view is destroyed.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.LoadingAnimationView;

public class LoadingDialogFragment extends DialogFragment {

	public static final String TAG = LoadingDialogFragment.class.getSimpleName();

	public static LoadingDialogFragment newInstance() {
		LoadingDialogFragment fragment = new LoadingDialogFragment();

		return fragment;
	}

	private LoadingAnimationView loadingView;

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Returning null skips any fragment transition animation, so the dialog appears and
		// disappears at once.
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.CCDialogTheme);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// With both flags false, only a programmatic dismiss closes the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_loading_dialog, null);
		loadingView = (LoadingAnimationView) view.findViewById(R.id.img_loading);

		loadingView.start();

		dialog.setContentView(view);

		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the start() in onCreateDialog, which is where loadingView is assigned.
		loadingView.stop();
	}

}

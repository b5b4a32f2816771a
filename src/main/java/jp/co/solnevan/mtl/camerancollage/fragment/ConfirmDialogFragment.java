/*
 * Builds a modal confirm dialog from arguments set in newInstance, picking a layout and button row
 * by dialog type. Button taps and back-key presses are reported to a listener along with the
 * dialog id. The listener is the parent fragment if it implements ConfirmDialogListener; otherwise
 * it is the host activity, if that implements it and is not finishing. The dialog slides in when
 * its view is created and slides out left or right before dismissing itself. The dismissing flag
 * stops further taps and back presses, so each instance reports at most one answer, and it does so
 * before the exit animation starts.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.CCFixLayout;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.animation.AnimationEndListener;

public class ConfirmDialogFragment extends DialogFragment implements View.OnClickListener {

	public static final String TAG = ConfirmDialogFragment.class.getSimpleName();

	public interface ConfirmDialogListener {
		public void onPositiveClick(int dialogId);
		public void onNegativeClick(int dialogId);

		public void onDismissRequested(int dialogId);
	}

	private View dialogView;
	/**
	 * Set once by slideOutRight or slideOutLeft and never cleared. onClick and the back key check
	 * it, so at most one callback is sent per instance.
	 */
	private boolean dismissing;

	/**
	 * Read from the arguments in onCreateDialog and used again in onClick to choose the exit
	 * direction.
	 */
	private int dialogType;

	private class BackKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back is always consumed and other keys are not. Back slides the dialog out and
			// reports onDismissRequested instead of letting the dialog cancel itself.
			boolean consumed = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				consumed = true;
				if (dismissing) {
					break;
				}
				slideOutRight();
				ConfirmDialogListener target = getCallbackTarget();
				if (target != null) {
					Bundle args = getArguments();
					int dialogId = args.getInt("dialog_id");
					target.onDismissRequested(dialogId);
				}
				break;
			}
			return consumed;
		}
	}

	private ConfirmDialogListener getCallbackTarget() {
		ConfirmDialogListener target = null;
		Fragment f = getParentFragment();
		Activity a = getActivity();
		// A parent fragment that implements the listener is preferred over the activity. Null is
		// returned when neither qualifies, and then the tap only closes the dialog.
		if (f != null && f instanceof ConfirmDialogListener) {
			target = (ConfirmDialogListener) f;
		} else if (a != null && !a.isFinishing() && a instanceof ConfirmDialogListener) {
			target = (ConfirmDialogListener) a;
		}
		return target;
	}

	/**
	 * negativeButton is shown only by the two-button types; single-button types ignore it.
	 */
	public static ConfirmDialogFragment newInstance(int dialogType, int dialogId, String message, String positiveButton, String negativeButton) {
		ConfirmDialogFragment f = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialog_type", dialogType);
		args.putInt("dialog_id", dialogId);
		args.putString("message", message);
		args.putString("positive_button_text", positiveButton);
		args.putString("negative_button_text", negativeButton);
		f.setArguments(args);
		return f;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// No fragment transition; the dialog animates its own view with slideIn and the slide-out
		// methods.
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		dialogType = args.getInt("dialog_type");
		String message = args.getString("message");
		String positiveButtonText = args.getString("positive_button_text");
		String negativeButtonText = args.getString("negative_button_text");
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		int layoutId;
		// Four types map to two base layouts, and any other type throws IllegalArgumentException.
		switch (dialogType) {
		case TYPE_POSITIVE_LEFT:
		case TYPE_POSITIVE_RIGHT:
		case TYPE_POSITIVE_SINGLE:
			layoutId = R.layout.fragment_alert_dialog;
			break;
		case TYPE_POSITIVE_SINGLE_L_LANDSCAPE:
			layoutId = R.layout.fragment_alert_dialog_l;
			break;
		default:
			throw new IllegalArgumentException("dialogType=" + dialogType);

		}

		final View view = inflater.inflate(layoutId, null);
		dialogView = view;
		CCFixLayout container = (CCFixLayout) view.findViewById(R.id.dialog_layout);

		switch (dialogType) {
		case TYPE_POSITIVE_LEFT:
		{
			// Each button row is inflated straight into the dialog_layout container. The LEFT and
			// RIGHT types differ only in which row layout is used.
			View v = inflater.inflate(R.layout.fragment_alert_dialog_button_positive_left, container, true);
			TextView tv = (TextView) v.findViewById(R.id.btn_dialog_positive);
			tv.setText(positiveButtonText);
			tv.setOnClickListener(this);
			tv = (TextView) v.findViewById(R.id.btn_dialog_negative);
			tv.setText(negativeButtonText);
			tv.setOnClickListener(this);
		}
			break;
		case TYPE_POSITIVE_RIGHT:
		{
			View v = inflater.inflate(R.layout.fragment_alert_dialog_button_positive_right, container, true);
			TextView tv = (TextView) v.findViewById(R.id.btn_dialog_positive);
			tv.setText(positiveButtonText);
			tv.setOnClickListener(this);
			tv = (TextView) v.findViewById(R.id.btn_dialog_negative);
			tv.setText(negativeButtonText);
			tv.setOnClickListener(this);
		}
			break;
		case TYPE_POSITIVE_SINGLE:
		{
			View v = inflater.inflate(R.layout.fragment_alert_dialog_button_positive_single, container, true);
			TextView tv = (TextView) v.findViewById(R.id.btn_dialog_positive);
			tv.setText(positiveButtonText);
			tv.setOnClickListener(this);
		}
			break;
		case TYPE_POSITIVE_SINGLE_L_LANDSCAPE:
		{
			View v = inflater.inflate(R.layout.fragment_alert_dialog_button_positive_single_l, container, true);
			TextView tv = (TextView) v.findViewById(R.id.btn_dialog_positive);
			tv.setText(positiveButtonText);
			tv.setOnClickListener(this);
		}
			break;
		default:
			break;
		}

		TextView tv = (TextView) view.findViewById(R.id.txt_dialog_message);
		tv.setText(message);
		// Lets long messages scroll inside the text view.
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());

		Dialog dlg = new Dialog(getActivity(), R.style.CCDialogTheme);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable and not closed by outside touches, so only the buttons or the back key
		// can end it, and each path goes through a callback.
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(view);
		dlg.setOnKeyListener(new BackKeyListener());

		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// dialogView must already be set by onCreateDialog, which DialogFragment calls before
		// onCreateView.
		slideIn();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void slideIn() {
		// Starts one parent width to the right and slides to its place over 200 ms, after a 100 ms
		// delay.
		TranslateAnimation translateAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f
		);
		translateAnim.setDuration(200L);
		translateAnim.setStartOffset(100L);
		dialogView.startAnimation(translateAnim);
	}

	private void slideOutRight() {
		if (!dismissing) {
			dismissing = true;
			// Moves one parent width to the right over 200 ms. The dialog is dismissed only once
			// the animation ends and only if it is still showing.
			TranslateAnimation translateAnim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f
			);
			translateAnim.setDuration(200L);
			translateAnim.setStartOffset(100L);
			translateAnim.setAnimationListener(new AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					Dialog d = getDialog();
					if (d != null && d.isShowing()) {
						d.dismiss();
					}
				}
			});
			dialogView.startAnimation(translateAnim);
		}
	}

	private void slideOutLeft() {
		if (!dismissing) {
			dismissing = true;
			// Moves one parent width to the left, taking 500 ms instead of the 200 ms of the right
			// exit.
			TranslateAnimation translateAnim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f
			);
			translateAnim.setDuration(500L);
			translateAnim.setStartOffset(100L);
			translateAnim.setAnimationListener(new AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					Dialog d = getDialog();
					if (d != null && d.isShowing()) {
						d.dismiss();
					}
				}
			});
			dialogView.startAnimation(translateAnim);
		}
	}

	@Override
	public void onClick(View v) {
		if (ClickGuard.canClick() && !dismissing) {
			switch (v.getId()) {
			case R.id.btn_dialog_positive:
			{
				ConfirmDialogListener target = getCallbackTarget();
				if (target != null) {
					Bundle args = getArguments();
					int dialogId = args.getInt("dialog_id");
					target.onPositiveClick(dialogId);
				}
				// For TYPE_POSITIVE_LEFT the positive button exits right; for every other type it
				// exits left. The negative branch mirrors this, so the two answers always leave in
				// opposite directions.
				if (dialogType == TYPE_POSITIVE_LEFT) {
					slideOutRight();
				} else {
					slideOutLeft();
				}
			}
				break;
			case R.id.btn_dialog_negative:
			{
				ConfirmDialogListener target = getCallbackTarget();
				if (target != null) {
					Bundle args = getArguments();
					int dialogId = args.getInt("dialog_id");
					target.onNegativeClick(dialogId);
				}
				if (dialogType == TYPE_POSITIVE_LEFT) {
					slideOutLeft();
				} else {
					slideOutRight();
				}
			}
				break;
			}
		}
	}

	/**
	 * The DIALOG_ID values are passed back unchanged to the listener. The TYPE values select
	 * layouts in onCreateDialog, and any other TYPE value throws.
	 */
	public static final int DIALOG_ID_ALERT = 10;
	public static final int DIALOG_ID_BRAND_NOT_AVAILABLE = 12;
	public static final int TYPE_POSITIVE_LEFT = 1;
	public static final int TYPE_POSITIVE_RIGHT = 2;
	public static final int TYPE_POSITIVE_SINGLE = 3;
	public static final int TYPE_POSITIVE_SINGLE_L_LANDSCAPE = 13;
}

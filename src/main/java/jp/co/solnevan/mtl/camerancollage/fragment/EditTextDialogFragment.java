/*
 * Runs a text-entry dialog for a caller-chosen dialog id and reports the result to whichever host
 * implements TextInputListener. The dialog has three alignment buttons and a date-insert button.
 * newInstance packs the id, starting text and alignment into arguments. onAttach fetches the input
 * method service, and onCreateDialog builds the view, restores the alignment and opens the
 * keyboard once the dialog shows. Confirm returns the id, the edited text and the current
 * alignment code, and a date chosen in the picker is inserted at the cursor when that picker
 * closes.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Calendar;
import java.util.Locale;

import jp.co.solnevan.mtl.camerancollage.R;

/** テキスト入力ダイアログFragment */
public class EditTextDialogFragment extends DialogFragment implements View.OnClickListener {
	public static final String TAG = EditTextDialogFragment.class.getSimpleName();

	private static final Object LOCK = new Object();

	/**
	 * Both callbacks carry the dialog id passed to newInstance, so one host can tell several of
	 * these dialogs apart.
	 */
	public static interface TextInputListener {
		public void onTextInputConfirmed(int dialogId, String text, int alignment);
		public void onTextInputCancelled(int dialogId);
	}

	/**
	 * The parent fragment wins over the activity. An activity is used only while it is not
	 * finishing, and a null result means the outcome is dropped.
	 */
	private TextInputListener getListener() {
		// 元になったFragment、又はアクティビティがListenerを実装していればキャストして取得する
		Fragment fragment = getParentFragment();
		Activity activity = getActivity();
		if (fragment != null && fragment instanceof TextInputListener) {
			return (TextInputListener) fragment;
		}
		else if (activity != null && !activity.isFinishing() && activity instanceof TextInputListener) {
			return (TextInputListener) activity;
		}
		else {
			return null;
		}
	}

	// ///////////////////////////////////////////////////////////////
	// local variables

	// キーボードコントローラ
	private InputMethodManager inputMethodManager;

	// 入力Field
	private EditText editText;

	private ImageButton alignLeftButton;

	private ImageButton alignCenterButton;

	private ImageButton alignRightButton;

	private int alignment;

	private ImageButton dateButton;

	private String pendingDate;

	// ///////////////////////////////////////////////////////////////
	// constructor/newInstance

	public EditTextDialogFragment() {
		// Required empty constructor
	}

	/**
	 * The keys "dialog_id", "message" and "align" are read back in onCreateDialog and in the
	 * button handlers; align is expected to be 0, 1 or 2 as setAlignment handles.
	 */
	public static EditTextDialogFragment newInstance(int dialogId, String defaultText, int align) {
		EditTextDialogFragment fragment = new EditTextDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialog_id", dialogId);
		args.putString("message", defaultText);
		args.putInt("align", align);
		fragment.setArguments(args);
		return fragment;
	}

	// 0: 中央揃え, 1: 左揃え, 2: 右揃え
	private void setAlignment(int alignment) {
		// Needs editText and all three align buttons, so it may run only after onCreateDialog has
		// bound them. Every button is deselected first and one is re-selected. A code outside 0 to
		// 2 leaves all three deselected and the gravity unchanged, yet it is still stored and
		// returned on confirm.
		this.alignment = alignment;
		alignLeftButton.setSelected(false);
		alignCenterButton.setSelected(false);
		alignRightButton.setSelected(false);

		switch (this.alignment) {
		case 0:
			alignCenterButton.setSelected(true);
			editText.setGravity(Gravity.CENTER);
			break;
		case 1:
			alignLeftButton.setSelected(true);
			editText.setGravity(Gravity.LEFT);
			break;
		case 2:
			alignRightButton.setSelected(true);
			editText.setGravity(Gravity.RIGHT);
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////
	// onCreateAnimation

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Animation を使用しない
		return null;
	}

	// ///////////////////////////////////////////////////////////////
	// keyboard/onAttach/onCreateDialog

	public void showKeyboard() {
		// Requires inputMethodManager from onAttach and editText from onCreateDialog; it is called
		// from the dialog's show listener, after both are set.
		editText.requestFocus();
		inputMethodManager.showSoftInput(editText, 0);
	}

	public void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The service is fetched at attach time, before onCreateDialog, so the keyboard helpers
		// can use it once the dialog shows.
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		String message = bundle.getString("message");

		// ViewからEditTextを取得してテキストを設定
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_text_dialog, null);
		editText = (EditText)view.findViewById(R.id.editText_text);
		editText.setText(message);
		// Places the cursor at the end of the starting text; a null message gives position 0
		// instead of calling length on null.
		editText.setSelection(message == null ? 0 : message.length());

		alignLeftButton = (ImageButton) view.findViewById(R.id.imageButton_text_align_left);
		alignLeftButton.setOnClickListener(this);

		alignCenterButton = (ImageButton) view.findViewById(R.id.imageButton_text_align_center);
		alignCenterButton.setOnClickListener(this);

		alignRightButton = (ImageButton) view.findViewById(R.id.imageButton_text_align_right);
		alignRightButton.setOnClickListener(this);

		dateButton = (ImageButton) view.findViewById(R.id.imageButton_text_date);
		dateButton.setOnClickListener(this);

		// Builder
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.input_text);
		b.setView(view);
		b.setPositiveButton(R.string.completion, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The id is read from arguments again rather than kept in a field, and text and
				// alignment are their values at the moment of the tap. The keyboard is hidden
				// whether or not a listener was found.
				TextInputListener listener = getListener();
				if (listener != null) {
					listener.onTextInputConfirmed(
							getArguments().getInt("dialog_id"),
							editText.getText().toString(),
							alignment);
				}
				hideKeyboard();
			}
		});
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only this button reports cancellation. A back-button cancel, which
				// setCancelable(true) allows, closes the dialog without passing through this
				// handler.
				TextInputListener listener = getListener();
				if (listener != null) {
					listener.onTextInputCancelled(getArguments().getInt("dialog_id"));
				}
				hideKeyboard();
			}
		});

		Dialog d = b.create();
		d.setCancelable(true); // バックボタン押下時のキャンセル有効化フラグ
		// Touches outside the dialog do not close it; only the two buttons and back do.
		d.setCanceledOnTouchOutside(false);

		// ダイアログが表示されたらキーボードを表示する
		d.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				showKeyboard();
			}
		});

		// Applied once the view is bound, restoring the alignment passed to newInstance; later
		// clicks on the align buttons change it through onClick.
		setAlignment(bundle.getInt("align"));

		return d;
	}

	// ///////////////////////////////////////////////////////////////
	// onClick

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton_text_date:
			// The picker opens on the current date from the device calendar.
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// DatePicker months start at 0, hence monthOfYear + 1. The string is a
					// four-digit year and two-digit month and day joined by slashes, and Locale.US
					// keeps the digits ASCII whatever the device locale.
					pendingDate = String.format(Locale.US, "%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth);
				}
			}, year, month, day);
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					// Clears any date left from an earlier picker, so closing this one without a
					// new choice inserts nothing.
					pendingDate = null;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel clears the pending date, so the dismiss handler below inserts
					// nothing.
					pendingDate = null;
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismiss runs on every close, so insertion happens only when pendingDate was
					// set by onDateSet and not cleared by cancel. The date goes in at the
					// selection end and the cursor moves past it. For example, text "ab" with the
					// cursor at 1 and a 10-character date yields a + date + b, with the cursor at
					// 11.
					if (!TextUtils.isEmpty(pendingDate)) {
						StringBuilder sb = new StringBuilder(editText.getText().toString());
						int selectionEnd = editText.getSelectionEnd();
						sb.insert(selectionEnd, pendingDate);
						selectionEnd += pendingDate.length();
						editText.setText(sb.toString());
						editText.setSelection(selectionEnd);
					}
				}
			});
			dialog.show();
			break;
		// Button-to-code mapping: left is 1, center 0, right 2, matching setAlignment.
		case R.id.imageButton_text_align_left:
			setAlignment(1);
			break;
		case R.id.imageButton_text_align_center:
			setAlignment(0);
			break;
		case R.id.imageButton_text_align_right:
			setAlignment(2);
			break;
		}
	}

}

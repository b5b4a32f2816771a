/*
 * Shows the photo action menu of the collage editor: three entries, each made of a background, a
 * button and a label, for editing, cutting and using the photo as background. onCreateView binds
 * the views and hides them all. onViewCreated then fades the backgrounds and buttons in with
 * staggered delays. The end of the last fade reveals the labels, unlocks clicks and may open a
 * tutorial. Taps go to the host activity through PhotoMenuListener. In template mode the cut and
 * to-background entries are disabled, faded only to half alpha and ignored on click.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import jp.co.solnevan.mtl.camerancollage.CollageEditActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.animation.AnimationEndListener;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class PhotoMenuFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = StampSelectorFragment.class.getSimpleName();

	// ///////////////////////////////////////////////////////////////
	// local variables

	private boolean menuHidden;
	/**
	 * Set from the start of the fade-in until its last animation ends. While it is set,
	 * showWithAnimation does nothing and every click is ignored.
	 */
	private boolean animating;

	/**
	 * Read from arguments in onCreateView and used there, in the fade targets and in onClick.
	 */
	private boolean isTemplate;

	// ///////////////////////////////////////////////////////////////
	// views

	private View rootView;
	private View bgPhotoEdit;
	private View btnPhotoEdit;
	private View labelPhotoEdit;
	private View bgPhotoCut;
	private View btnPhotoCut;
	private View labelPhotoCut;
	private View bgPhotoToBg;
	private View btnPhotoToBg;
	private View labelPhotoToBg;

	// ///////////////////////////////////////////////////////////////
	// constructor/onCreate/newInstance/etc

	public PhotoMenuFragment() {
	}

	/**
	 * isTemplate is kept in the arguments and read back in onCreateView.
	 */
	public static PhotoMenuFragment newInstance(boolean isTemplate) {
		PhotoMenuFragment fragment = new PhotoMenuFragment();
		Bundle args = new Bundle();
		args.putBoolean("isTemplate", isTemplate);
		fragment.setArguments(args);
		return fragment;
	}

	// ///////////////////////////////////////////////////////////////
	// onCreateAnimation

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// No fragment transition animation is used; the menu runs its own fade-in from
		// onViewCreated instead.
		return null;
	}

	// ///////////////////////////////////////////////////////////////
	// onCreateView/onDestroy

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isTemplate = getArguments().getBoolean("isTemplate");

		View rootView = inflater.inflate(R.layout.fragment_collage_edit_photo_menu, container, false);

		bgPhotoEdit = rootView.findViewById(R.id.bg_collage_edit_photo_menu_photo_edit);
		btnPhotoEdit = rootView.findViewById(R.id.btn_collage_edit_photo_menu_photo_edit);
		btnPhotoEdit.setOnClickListener(this);
		labelPhotoEdit = rootView.findViewById(R.id.label_collage_edit_photo_menu_photo_edit);

		bgPhotoCut = rootView.findViewById(R.id.bg_collage_edit_photo_menu_photo_cut);
		btnPhotoCut = rootView.findViewById(R.id.btn_collage_edit_photo_menu_photo_cut);
		btnPhotoCut.setOnClickListener(this);
		// Disabled in template mode; the fade below also dims this entry to half alpha.
		if (isTemplate) {
			btnPhotoCut.setEnabled(false);
		}
		labelPhotoCut = rootView.findViewById(R.id.label_collage_edit_photo_menu_photo_cut);

		bgPhotoToBg = rootView.findViewById(R.id.bg_collage_edit_photo_menu_photo_to_bg);
		btnPhotoToBg = rootView.findViewById(R.id.btn_collage_edit_photo_menu_photo_to_bg);
		btnPhotoToBg.setOnClickListener(this);
		if (isTemplate) {
			btnPhotoToBg.setEnabled(false);
		}
		labelPhotoToBg = rootView.findViewById(R.id.label_collage_edit_photo_menu_photo_to_bg);

		// Starts fully hidden so nothing shows before the fade-in; applyVisibility must come after
		// every view above is bound.
		menuHidden = true;
		applyVisibility();

		this.rootView = rootView;

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		ClickGuard.release(rootView);

		rootView = null;

		System.gc();
	}

	// ///////////////////////////////////////////////////////////////
	// onViewCreated

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs right after onCreateView, once the views are bound and hidden.
		showWithAnimation();
	}

	// ///////////////////////////////////////////////////////////////
	// internal methods

	private void showWithAnimation() {
		if (!animating) {
			animating = true;

			// Only backgrounds and buttons become visible here; labels stay GONE until the fade
			// finishes.
			bgPhotoEdit.setVisibility(View.VISIBLE);
			btnPhotoEdit.setVisibility(View.VISIBLE);
			bgPhotoCut.setVisibility(View.VISIBLE);
			btnPhotoCut.setVisibility(View.VISIBLE);
			bgPhotoToBg.setVisibility(View.VISIBLE);
			btnPhotoToBg.setVisibility(View.VISIBLE);

			// Every fade lasts 150 ms, with start offsets of 0, 0, 40, 60, 100 and 120 ms. The
			// entries therefore appear in the order edit, cut, to-background, and the
			// to-background button finishes last at 120 + 150 = 270 ms.
			AlphaAnimation bgPhotoEditAnim = new AlphaAnimation(0.0f, 1.0f);
			bgPhotoEditAnim.setDuration(150L);

			AlphaAnimation btnPhotoEditAnim = new AlphaAnimation(0.0f, 1.0f);
			btnPhotoEditAnim.setDuration(150L);
			btnPhotoEditAnim.setStartOffset(0L);

			AlphaAnimation bgPhotoCutAnim = new AlphaAnimation(0.0f, isTemplate ? 0.5f : 1.0f);
			bgPhotoCutAnim.setDuration(150L);
			bgPhotoCutAnim.setStartOffset(40L);
			// fillAfter keeps the end alpha after the animation stops, which holds these views at
			// 0.5 in template mode instead of letting them return to full opacity. The edit entry
			// ends at 1.0 and has no fillAfter.
			bgPhotoCutAnim.setFillAfter(true);

			AlphaAnimation btnPhotoCutAnim = new AlphaAnimation(0.0f, isTemplate ? 0.5f : 1.0f);
			btnPhotoCutAnim.setDuration(150L);
			btnPhotoCutAnim.setStartOffset(60L);
			btnPhotoCutAnim.setFillAfter(true);

			AlphaAnimation bgPhotoToBgAnim = new AlphaAnimation(0.0f, isTemplate ? 0.5f : 1.0f);
			bgPhotoToBgAnim.setDuration(150L);
			bgPhotoToBgAnim.setStartOffset(100L);
			bgPhotoToBgAnim.setFillAfter(true);

			AlphaAnimation btnPhotoToBgAnim = new AlphaAnimation(0.0f, isTemplate ? 0.5f : 1.0f);
			btnPhotoToBgAnim.setDuration(150L);
			btnPhotoToBgAnim.setStartOffset(120L);
			btnPhotoToBgAnim.setFillAfter(true);
			// Hooked to the animation that ends last, so the labels, the unlocked state and the
			// tutorial all wait for every fade to finish.
			btnPhotoToBgAnim.setAnimationListener(new AnimationEndListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					menuHidden = false;
					animating = false;

					labelPhotoEdit.setVisibility(View.VISIBLE);
					labelPhotoCut.setVisibility(View.VISIBLE);
					labelPhotoToBg.setVisibility(View.VISIBLE);

					// The tutorial opens only when TutorialManager reports it has not been shown
					// yet and the host is a CollageEditActivity. getActivity() can return null if
					// the fragment was detached during the fade.
					if (!TutorialManager.isEditMenuShown()) {
						FragmentActivity activity = getActivity();
						if (activity != null && activity instanceof CollageEditActivity) {
							TutorialManager.showEditMenu(activity);
						}
					}
				}
			});

			bgPhotoEdit.startAnimation(bgPhotoEditAnim);
			btnPhotoEdit.startAnimation(btnPhotoEditAnim);
			bgPhotoCut.startAnimation(bgPhotoCutAnim);
			btnPhotoCut.startAnimation(btnPhotoCutAnim);
			bgPhotoToBg.startAnimation(bgPhotoToBgAnim);
			btnPhotoToBg.startAnimation(btnPhotoToBgAnim);
		}
	}

	private void applyVisibility() {
		// GONE rather than INVISIBLE, so hidden entries take no layout space.
		int value = menuHidden ? View.GONE : View.VISIBLE;

		bgPhotoEdit.setVisibility(value);
		btnPhotoEdit.setVisibility(value);
		labelPhotoEdit.setVisibility(value);
		bgPhotoCut.setVisibility(value);
		btnPhotoCut.setVisibility(value);
		labelPhotoCut.setVisibility(value);
		bgPhotoToBg.setVisibility(value);
		btnPhotoToBg.setVisibility(value);
		labelPhotoToBg.setVisibility(value);
	}

	@Override
	public void onClick(View v) {
		// A tap is handled only when no fade is running and ClickGuard.canClick() returns true.
		if (!animating && ClickGuard.canClick()) {
			switch (v.getId()) {
			case R.id.btn_collage_edit_photo_menu_photo_edit: {
				PhotoMenuListener listener = getListener();
				if (listener != null) {
					listener.onPhotoEdit();
				}
				break;
			}
			case R.id.btn_collage_edit_photo_menu_photo_cut: {
				// Besides the disabled button, this check keeps the cut and to-background
				// callbacks from firing in template mode.
				if (!isTemplate) {
					PhotoMenuListener listener = getListener();
					if (listener != null) {
						listener.onPhotoCut();
					}
				}
				break;
			}
			case R.id.btn_collage_edit_photo_menu_photo_to_bg: {
				if (!isTemplate) {
					PhotoMenuListener listener = getListener();
					if (listener != null) {
						listener.onPhotoToBg();
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Only the host activity is consulted; a null result means the tap is dropped.
	 */
	private PhotoMenuListener getListener() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof PhotoMenuListener) {
			return (PhotoMenuListener) activity;
		}
		else {
			return null;
		}
	}

	// ///////////////////////////////////////////////////////////////
	// listener

	public interface PhotoMenuListener {

		/** フォト編集ボタン押下時処理 */
		void onPhotoEdit();

		/** フォトカットボタン押下時処理 */
		void onPhotoCut();

		/** 背景にするボタン押下時処理 */
		void onPhotoToBg();
	}

}

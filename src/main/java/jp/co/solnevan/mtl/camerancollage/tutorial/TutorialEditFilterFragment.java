/*
 * Shows a one-page edit-filter tutorial overlay that removes itself when its close button is
 * tapped. onCreateView inflates the layout, sets a TouchListener on the root and wires the close
 * button. onClick passes that tap through ClickGuard to dismissSelf, which looks the fragment up
 * by TAG and removes it with a close transition. onCreateAnimation turns the open and close
 * transitions into fades.
 */
package jp.co.solnevan.mtl.camerancollage.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.TouchListener;

/**
 * Tutorial, edit filter
 *
 */
public class TutorialEditFilterFragment extends Fragment implements View.OnClickListener {
	/**
	 * The simple class name serves as the fragment tag; dismissSelf finds the fragment only if it
	 * was added under this same string.
	 */
	public static final String TAG = TutorialEditFilterFragment.class.getSimpleName();

	private View view;

	/**
	 * New instance
	 *
	 * @return
	 */
	public static TutorialEditFilterFragment newInstance() {
		TutorialEditFilterFragment frag = new TutorialEditFilterFragment();
		return frag;
	}

	/**
	 * Dismiss self
	 */
	private void dismissSelf() {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			Fragment frag = activity.getSupportFragmentManager().findFragmentByTag(TAG);
			// Removal is skipped when nothing with this tag is attached, so a repeated close tap
			// does nothing.
			if (frag != null) {
				activity.getSupportFragmentManager().beginTransaction().remove(frag)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
						.commitAllowingStateLoss();

			}
		}
	}

	@Override
	public void onClick(View v) {
		if (!ClickGuard.canClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.tutorial_edit_filter_close_button:
			dismissSelf();
			break;
		default:
			break;
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = null;
		// Open and close transits fade in when entering and fade out when leaving; any other
		// transit falls back to the default.
		switch (transit) {
		case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
		case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
			int anim_id = enter ? R.anim.fade_in : R.anim.fade_out;
			anim = AnimationUtils.loadAnimation(getActivity(), anim_id);
			break;
		default:
			anim = super.onCreateAnimation(transit, enter, nextAnim);
			break;
		}

		return anim;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tutorial_edit_filter, container, false);
		v.setOnTouchListener(new TouchListener());

		v.findViewById(R.id.tutorial_edit_filter_close_button).setOnClickListener(this);

		view = v;
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClickGuard.release(view);
		view = null;
		System.gc();
	}
}

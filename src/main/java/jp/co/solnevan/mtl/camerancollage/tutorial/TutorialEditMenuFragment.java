/*
 * Shows an edit-menu tutorial overlay that closes when its close button is tapped. onCreateView
 * wires the button, onClick filters taps through ClickGuard, and dismissSelf removes the fragment
 * found by TAG with a close transition. The class defines no onCreateAnimation, so that transition
 * gets no custom fade from this code.
 */
package jp.co.solnevan.mtl.camerancollage.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.TouchListener;

/**
 * Tutorial, edit menu
 *
 */
public class TutorialEditMenuFragment extends Fragment implements View.OnClickListener {
	/**
	 * This must match the tag used when the fragment was added, since dismissSelf finds the
	 * fragment only by this name.
	 */
	public static final String TAG = TutorialEditMenuFragment.class.getSimpleName();

	private View view;

	/**
	 * New instance
	 *
	 * @return
	 */
	public static TutorialEditMenuFragment newInstance() {
		TutorialEditMenuFragment frag = new TutorialEditMenuFragment();
		return frag;
	}

	/**
	 * Dismiss self
	 */
	private void dismissSelf() {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			Fragment frag = activity.getSupportFragmentManager().findFragmentByTag(TAG);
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
		case R.id.tutorial_edit_menu_close_button:
			dismissSelf();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tutorial_edit_menu, container, false);
		v.setOnTouchListener(new TouchListener());

		v.findViewById(R.id.tutorial_edit_menu_close_button).setOnClickListener(this);

		view = v;
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The root view kept from onCreateView is handed to ClickGuard.release and then dropped;
		// System.gc only requests a collection.
		ClickGuard.release(view);
		view = null;
		System.gc();
	}
}

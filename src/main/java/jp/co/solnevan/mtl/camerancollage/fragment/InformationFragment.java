/*
 * Shows the information menu, whose two buttons swap the activity's content area for the About or
 * Terms screen. Each swap goes on the back stack under "information" with an open transition. When
 * the host is MainActivity, the header image also changes to match the new screen.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.co.solnevan.mtl.camerancollage.MainActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/** information画面Fragment */
public class InformationFragment extends Fragment implements View.OnClickListener {
	static final String TAG = InformationFragment.class.getSimpleName();

	// ///////////////////////////////////////////////////////////////
	// constructor/onCreate/newInstance/etc

	public InformationFragment() {
	}

	public static InformationFragment newInstance() {
		InformationFragment fragment = new InformationFragment();
		return fragment;
	}

	// ///////////////////////////////////////////////////////////////
	// views

	private View rootView;

	// ///////////////////////////////////////////////////////////////
	// onCreateAnimation

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim;
		// The animation is picked from the transition type and direction. On open, an entering
		// fragment uses bottom_in and an exiting one left_out; on close, they use left_in and
		// bottom_out. Any other transit falls back to the default.
		switch (transit) {
		case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
			anim = AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.bottom_in : R.anim.left_out);
			break;
		case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
			anim = AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.left_in : R.anim.bottom_out);
			break;
		default: {
			anim = super.onCreateAnimation(transit, enter, nextAnim);
		}
		}
		return anim;
	}

	// ///////////////////////////////////////////////////////////////
	// onCreateView/onDestroy

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_information, container, false);

		rootView.findViewById(R.id.btn_info_about_us).setOnClickListener(this);
		rootView.findViewById(R.id.btn_info_terms_of_service).setOnClickListener(this);

		this.rootView = rootView;
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// rootView is the view stored at the end of onCreateView; it is released through
		// ClickGuard and then dropped.
		ClickGuard.release(rootView);

		rootView = null;

		System.gc();
	}

	// ///////////////////////////////////////////////////////////////
	// onClick

	@Override
	public void onClick(View v) {
		// Clicks are acted on only when ClickGuard.canClick() returns true; otherwise the tap is
		// dropped.
		if (ClickGuard.canClick()) {
			switch (v.getId()) {
			case R.id.btn_info_about_us: {
				// replace swaps this fragment out of R.id.fragment_content. Because the
				// transaction is on the back stack, back pops it and returns to this screen.
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_content, AboutFragment.newInstance())
						.addToBackStack("information")
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.commit();
				// The header update depends on the host type; under any other activity only the
				// content changes.
				if (getActivity() instanceof MainActivity) {
					((MainActivity)getActivity()).setHeaderImage(R.drawable.main_header_logo_about_us);
				}
				break;
			}
			case R.id.btn_info_terms_of_service: {
				// Same flow as the About button, with TermsFragment built from the terms string
				// resource.
				getFragmentManager().beginTransaction().replace(R.id.fragment_content, TermsFragment.newInstance(R.string.term_of_service)).addToBackStack("information")
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
				if (getActivity() instanceof MainActivity) {
					((MainActivity)getActivity()).setHeaderImage(R.drawable.main_header_logo_term_of_service);
				}
				break;
			}
			}
		}
	}

}

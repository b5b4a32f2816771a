/*
 * Shows a multi-step tutorial overlay that leads the user to pick a collage template and reports
 * the pick through TemplateSelectListener. onCreateView inflates all step pages and shows only the
 * first. It chooses square or rectangle variants from the two arguments and tags each choosable
 * view with a template id. onClick moves from step 1 to step 2, then, by the layoutType read from
 * AppSettings, to page 3a, to page 3b, or straight to template 0. A pick notifies the listener and
 * removes the fragment by its tag with a close transition.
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
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.TouchListener;

/**
 * Tutorial, create collage
 *
 */
public class TutorialCreateCollageFragment extends Fragment implements View.OnClickListener {

	private View root;

	/**
	 * Read in onCreateView from AppSettings; 2 leads to page 3a, 1 to page 3b, and any other value
	 * ends the tutorial with template 0.
	 */
	private int layoutType;
	private TemplateSelectListener listener;
	private View step1View, step2View, step3aView, step3bView;
	/**
	 * Set by dismissTutorial, so a second tap on a template view while the removal is still
	 * pending does not notify the listener again.
	 */
	private boolean dismissed;

	/**
	 * New instance
	 *
	 * @param isLeftSquare
	 * @param isRightSquare
	 * @return
	 */
	public static TutorialCreateCollageFragment newInstance(boolean isLeftSquare, boolean isRightSquare) {
		// The flags travel in the arguments Bundle, which is restored with the fragment;
		// onCreateView reads them back under the same keys.
		TutorialCreateCollageFragment frag = new TutorialCreateCollageFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_left_square", isLeftSquare);
		args.putBoolean("is_right_square", isRightSquare);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Dismiss tutorial
	 */
	private void dismissTutorial() {
		dismissed = true;
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			// The fragment finds itself by this literal tag, so it is removed only if it was added
			// under exactly that string.
			Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("TutorialCreateCollageFragment");
			if (frag != null) {
				// TRANSIT_FRAGMENT_CLOSE makes onCreateAnimation supply the fade-out on exit;
				// allowing state loss lets the dismissal commit even after the activity has saved
				// its state.
				activity.getSupportFragmentManager().beginTransaction().remove(frag)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
						.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Set listener
	 *
	 * @param listener
	 */
	public void setListener(TemplateSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (!ClickGuard.canClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.tutorial_create_collage_p1_next_button:
			// The visibility check ignores taps on the step 1 button once its page is gone.
			if (step1View.getVisibility() == View.VISIBLE) {
				Animation animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
				Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

				step1View.startAnimation(animOut);
				step1View.setVisibility(View.GONE);
				step2View.setVisibility(View.VISIBLE);
				step2View.startAnimation(animIn);


			}
			break;
		case R.id.tutorial_create_collage_p2_next_button:
			if (step2View.getVisibility() == View.VISIBLE) {
				if(layoutType == 2){
					Animation animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

					step2View.startAnimation(animOut);
					step2View.setVisibility(View.GONE);
					step3aView.setVisibility(View.VISIBLE);
					step3aView.startAnimation(animIn);
				} else if(layoutType == 1){
					Animation animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

					step2View.startAnimation(animOut);
					step2View.setVisibility(View.GONE);
					step3bView.setVisibility(View.VISIBLE);
					step3bView.startAnimation(animIn);
				} else {
					// For any layoutType other than 1 or 2 there is no third page, and template 0
					// is chosen directly.
					if (listener != null) {
						listener.onTemplateSelected(0);
					}
					dismissTutorial();
				}
			}
			break;
		case R.id.layout_tutorial_template_p3_a_left_rect:
		case R.id.layout_tutorial_template_p3_a_right_rect:
		case R.id.tutorial_template_p3_a_right_square:
		case R.id.tutorial_template_p3_a_left_square:
		case R.id.tutorial_freelayout_square:
		case R.id.tutorial_freelayout_rect:
			if(!dismissed){
				// The tag set in onCreateView holds the template id as a string: the 3a left views
				// carry "3", the right views "4", the free-layout square "1" and the rect "2". A
				// missing or unparsable tag leaves id at 0.
				int id = 0;
				try {
					id = Integer.valueOf((String) v.getTag());
				} catch (Exception e) {
				}
				if (listener != null) {
					listener.onTemplateSelected(id);
				}
				dismissTutorial();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = null;
		switch (transit) {
		// Open and close transitions fade, with fade_in when entering and fade_out when leaving;
		// other transits keep the default animation.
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
		View v = inflater.inflate(R.layout.fragment_tutorial_create_collage, container, false);
		v.setOnTouchListener(new TouchListener());

		v.findViewById(R.id.tutorial_create_collage_p1_next_button).setOnClickListener(this);
		v.findViewById(R.id.tutorial_create_collage_p2_next_button).setOnClickListener(this);

		step1View = v.findViewById(R.id.tutorial_create_collage_p1);
		// Only step 1 starts visible; the later pages appear only through onClick.
		step1View.setVisibility(View.VISIBLE);
		step2View = v.findViewById(R.id.tutorial_create_collage_p2);
		step2View.setVisibility(View.GONE);
		step3aView = v.findViewById(R.id.tutorial_create_collage_p3_a);
		step3aView.setVisibility(View.GONE);
		step3bView = v.findViewById(R.id.tutorial_create_collage_p3_b);
		step3bView.setVisibility(View.GONE);

		Bundle args = getArguments();

		layoutType = AppSettings.getInstance().getAbTestTutorialCreateCollage();

		// A key absent from the Bundle reads as false, which shows the rectangle variant of that
		// side.
		boolean isLeftSquare = args.getBoolean("is_left_square");
		boolean isRightSquare = args.getBoolean("is_right_square");
		// Each side shows exactly one of its two variants; with isLeftSquare true the left square
		// view is shown and the left rect view hidden.
		step2View.findViewById(R.id.layout_tutorial_template_p2_left_rect).setVisibility(isLeftSquare ? View.GONE : View.VISIBLE);
		step2View.findViewById(R.id.layout_tutorial_template_p2_left_square).setVisibility(isLeftSquare ? View.VISIBLE : View.GONE);
		step2View.findViewById(R.id.layout_tutorial_template_p2_right_rect).setVisibility(isRightSquare ? View.GONE : View.VISIBLE);
		step2View.findViewById(R.id.layout_tutorial_template_p2_right_square).setVisibility(isRightSquare ? View.VISIBLE : View.GONE);

		step3aView.findViewById(R.id.layout_tutorial_template_p3_a_left_rect).setVisibility(isLeftSquare ? View.GONE : View.VISIBLE);
		step3aView.findViewById(R.id.layout_tutorial_template_p3_a_left_square).setVisibility(isLeftSquare ? View.VISIBLE : View.GONE);
		step3aView.findViewById(R.id.layout_tutorial_template_p3_a_right_rect).setVisibility(isRightSquare ? View.GONE : View.VISIBLE);
		step3aView.findViewById(R.id.layout_tutorial_template_p3_a_right_square).setVisibility(isRightSquare ? View.VISIBLE : View.GONE);
		// The step 3 views share this fragment as their click listener; onClick routes them by
		// view id and reads the template id from the tag set here.
		step3aView.findViewById(R.id.layout_tutorial_template_p3_a_left_rect).setOnClickListener(this);
		step3aView.findViewById(R.id.layout_tutorial_template_p3_a_left_rect).setTag(String.valueOf(3));
		step3aView.findViewById(R.id.tutorial_template_p3_a_left_square).setOnClickListener(this);
		step3aView.findViewById(R.id.tutorial_template_p3_a_left_square).setTag(String.valueOf(3));
		step3aView.findViewById(R.id.layout_tutorial_template_p3_a_right_rect).setOnClickListener(this);
		step3aView.findViewById(R.id.layout_tutorial_template_p3_a_right_rect).setTag(String.valueOf(4));
		step3aView.findViewById(R.id.tutorial_template_p3_a_right_square).setOnClickListener(this);
		step3aView.findViewById(R.id.tutorial_template_p3_a_right_square).setTag(String.valueOf(4));

		step3bView.findViewById(R.id.tutorial_freelayout_square).setOnClickListener(this);
		step3bView.findViewById(R.id.tutorial_freelayout_square).setTag(String.valueOf(1));
		step3bView.findViewById(R.id.tutorial_freelayout_rect).setOnClickListener(this);
		step3bView.findViewById(R.id.tutorial_freelayout_rect).setTag(String.valueOf(2));

		root = v;
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClickGuard.release(root);
		root = null;
		step1View = step2View = null;
		// With the listener cleared, any later selection finds it null and skips the notification.
		listener = null;
		System.gc();
	}

	/**
	 * Callback
	 *
	 */
	public static interface TemplateSelectListener {
		/**
		 * Receives the chosen template id: 0 on the direct path or when a tag cannot be parsed, 1
		 * or 2 from page 3b, and 3 or 4 from page 3a.
		 */
		public void onTemplateSelected(int id);
	}
}

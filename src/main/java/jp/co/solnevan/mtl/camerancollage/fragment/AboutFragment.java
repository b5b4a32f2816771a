/*
 * Shows the about screen. onCreateView inflates the layout, fills one text view with the app's
 * version name looked up for this package, and fills another with the open source license string
 * parsed as HTML. Open and close transitions both use the right_in and right_out animations.
 * onDestroy passes the view kept from onCreateView to ClickGuard.release before dropping the
 * reference.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.app.AppUtils;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class AboutFragment extends Fragment {

    private View rootView;

	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation ret = null;
        // Open and close transits map to the same pair: right_in when this fragment enters and
        // right_out when it leaves. Any other transit falls back to Fragment's default.
        switch(transit) {
        case FragmentTransaction.TRANSIT_FRAGMENT_OPEN :
        case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE :
            ret = AnimationUtils.loadAnimation(getActivity(),  enter ? R.anim.right_in : R.anim.right_out);
            break;
        default:
            ret = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return ret;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		((TextView)view.findViewById(R.id.txt_version_name)).setText(AppUtils.getAppVersionName(CameranCollage.getAppContext().getPackageName()));
		((TextView)view.findViewById(R.id.txt_open_source_license)).setText(Html.fromHtml(getString(R.string.open_source_license)));
        rootView = view;
		return view;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }

}

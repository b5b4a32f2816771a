/*
 * Shows an HTML string resource as text with tappable links. The resource id travels in the
 * fragment arguments set by newInstance. onCreateView picks the fromHtml call by platform level,
 * and open and close transitions use right_in when entering and right_out when leaving.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class TermsFragment extends Fragment {

    private View rootView;

    public static TermsFragment newInstance(int resId) {
        Bundle args = new Bundle();
        args.putInt("string_id", resId);
        TermsFragment f = new TermsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Parses the string resource named in the arguments with the single-argument fromHtml used
     * before API 24. LinkMovementMethod then lets taps on links be handled.
     */
    private void setHtmlText(TextView view, String text) {
        view.setText(Html.fromHtml(getResources().getString(getArguments().getInt("string_id"))));
        view.setLinksClickable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same as setHtmlText but uses the API 24 overload; FROM_HTML_MODE_LEGACY keeps the block
     * spacing of the older call.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void setHtmlTextApi24(TextView view, String text) {
        view.setText(Html.fromHtml(getResources().getString(getArguments().getInt("string_id")), Html.FROM_HTML_MODE_LEGACY));
        view.setLinksClickable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation ret = null;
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
        View view = inflater.inflate(R.layout.fragment_term_of_service, container, false);
        TextView text = (TextView)view.findViewById(R.id.txt_terms);
        // Build.VERSION_CODES.N is API 24; at or above it the two-argument overload is used.
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            setHtmlTextApi24(text,  getResources().getString(getArguments().getInt("string_id")));
        } else {
            setHtmlText(text,  getResources().getString(getArguments().getInt("string_id")));
        }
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

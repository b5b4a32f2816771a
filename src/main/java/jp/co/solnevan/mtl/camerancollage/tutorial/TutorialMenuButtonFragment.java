/*
 * Shows the menu-button tutorial overlay inside CollageEditActivity.
 * TutorialManager.showMenuButton adds it, and tapping the button with id
 * btn_collage_edit_menu_state removes it by TAG and then asks the activity to refresh its footer
 * menu. The inflated root is kept so that onDestroy can hand it to ClickGuard.release.
 */
package jp.co.solnevan.mtl.camerancollage.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.solnevan.mtl.camerancollage.CollageEditActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.TouchListener;

public class TutorialMenuButtonFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = TutorialMenuButtonFragment.class.getSimpleName();
    
    public static TutorialMenuButtonFragment newInstance(){
        TutorialMenuButtonFragment fragment = new TutorialMenuButtonFragment();
        return fragment;
    }
    
    /**
     * This requires the host to be a CollageEditActivity, because the cast throws
     * ClassCastException for any other activity. Nothing happens when the fragment is detached.
     */
    private void dismiss(){
        Activity act = getActivity();
        if(act != null){
            CollageEditActivity ca = (CollageEditActivity)act;
            Fragment fragment = ca.getSupportFragmentManager().findFragmentByTag(TAG);
            if(fragment != null){
                ((FragmentActivity)act).getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .commitAllowingStateLoss();
            }
            // Runs whether or not a fragment with TAG was found, so the footer is refreshed on
            // every tap that reaches dismiss.
            ca.updateFooterMenu();
        }
    }
    
    @Override
    public void onClick(View v) {
        // A click is handled only when ClickGuard.canClick() allows it, and other ids are ignored.
        if (ClickGuard.canClick()){
            switch (v.getId()){
            case R.id.btn_collage_edit_menu_state:
                dismiss();
                break;        
            default:
                break;
            }
        }
    }
    
    private View rootView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_menu_button, container, false);
        view.setOnTouchListener(new TouchListener());
        // The button that receives this listener is the one onClick expects, so these two ids must
        // stay in step.
        view.findViewById(R.id.btn_collage_edit_menu_state).setOnClickListener(this);
        rootView = view;
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Hands the root view captured in onCreateView to ClickGuard, then drops the field.
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }
}

/*
 * Shows the layout-menu tutorial overlay until the user presses its close button.
 * TutorialManager.showMenuLayout adds it under TAG, and dismiss later removes whichever fragment
 * holds that tag, using a close transition. The inflated root is kept only so that onDestroy can
 * give it to ClickGuard.release.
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

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.TouchListener;

public class TutorialMenuLayoutFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = TutorialMenuLayoutFragment.class.getSimpleName();
    
    public static TutorialMenuLayoutFragment newInstance(){
        TutorialMenuLayoutFragment fragment = new TutorialMenuLayoutFragment();
        return fragment;
    }
    
    /**
     * Finds the fragment by TAG instead of using this, and does nothing when the fragment is
     * detached or the tag is not found. Allowing state loss lets the close work even after the
     * activity has saved its state.
     */
    private void dismiss(){
        Activity act = getActivity();
        if(act != null){
            Fragment fragment = ((FragmentActivity)act).getSupportFragmentManager().findFragmentByTag(TAG);
            if(fragment != null){
                ((FragmentActivity)act).getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .commitAllowingStateLoss();
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        // The tap is ignored unless ClickGuard.canClick() returns true or the id is not the close
        // button.
        if (ClickGuard.canClick()){
            switch (v.getId()){
            case R.id.tutorial_menu_layout_close_button:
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
        View view = inflater.inflate(R.layout.fragment_tutorial_menu_layout, container, false);
        view.setOnTouchListener(new TouchListener());
        // The listener is set on the root view's close button, whose id is the only case onClick
        // acts on.
        view.findViewById(R.id.tutorial_menu_layout_close_button).setOnClickListener(this);
        rootView = view;
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Releases the root view through ClickGuard, then clears the reference.
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }
}

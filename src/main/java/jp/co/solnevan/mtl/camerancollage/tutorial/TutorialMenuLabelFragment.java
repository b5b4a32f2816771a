/*
 * Shows the label tutorial overlay and, once the user closes it, opens the text dialog of an
 * attached TextEditFragment. TutorialManager.showMenuLabel adds it. The close button goes through
 * ClickGuard and then dismiss, which removes the fragment by TAG and then calls showTextDialog.
 * The root view is stored so that onDestroy can pass it to ClickGuard.release.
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
import jp.co.solnevan.mtl.camerancollage.fragment.TextEditFragment;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.TouchListener;

public class TutorialMenuLabelFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = TutorialMenuLabelFragment.class.getSimpleName();
    
    public static TutorialMenuLabelFragment newInstance(){
        TutorialMenuLabelFragment fragment = new TutorialMenuLabelFragment();
        return fragment;
    }
    
    /**
     * The text dialog is only opened when a fragment with TAG was actually found and removed. If
     * the activity is gone, or no TextEditFragment is attached, no dialog opens.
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
                
                // The removal is only scheduled at this point, because commitAllowingStateLoss is
                // asynchronous. The dialog request therefore happens before the overlay has
                // actually left the screen.
                TextEditFragment te = (TextEditFragment) ((FragmentActivity)act).getSupportFragmentManager().findFragmentByTag(TextEditFragment.TAG); 
                if(te != null){
                    te.showTextDialog();
                }
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        // Acts only on the close button, and only when ClickGuard.canClick() returns true.
        if (ClickGuard.canClick()){
            switch (v.getId()){
            case R.id.tutorial_menu_label_close_button:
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
        View view = inflater.inflate(R.layout.fragment_tutorial_menu_label, container, false);
        view.setOnTouchListener(new TouchListener());
        view.findViewById(R.id.tutorial_menu_label_close_button).setOnClickListener(this);
        rootView = view;
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Passes the root view kept in onCreateView to ClickGuard before the field is cleared.
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }
}

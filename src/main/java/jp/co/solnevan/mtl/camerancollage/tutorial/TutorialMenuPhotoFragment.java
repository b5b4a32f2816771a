/*
 * Shows a two-page menu-photo tutorial overlay. TutorialManager.showMenuPhoto adds it with an open
 * transition. onCreateView starts on page one, the next button cross-fades to page two, and the
 * close button removes the fragment by TAG. onCreateAnimation turns the open and close transitions
 * into fade-in and fade-out. The page and root references live only between onCreateView and
 * onDestroy.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.TouchListener;

public class TutorialMenuPhotoFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = TutorialMenuPhotoFragment.class.getSimpleName();
    
    public static TutorialMenuPhotoFragment newInstance(){
        TutorialMenuPhotoFragment fragment = new TutorialMenuPhotoFragment();
        return fragment;
    }
    
    /**
     * Removes the fragment found under TAG with TRANSIT_FRAGMENT_CLOSE, which onCreateAnimation
     * answers with fade_out. Nothing happens when the fragment is detached.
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
        if (ClickGuard.canClick()){
            switch (v.getId()){
            case R.id.tutorial_menu_photo_close_button:
                dismiss();
                break;
            // Page one starts fading out and is then set GONE, while page two is made VISIBLE
            // before its fade-in starts so that the animation has something to draw. Pressing next
            // again repeats the same switch, and page two stays shown.
            case R.id.tutorial_menu_photo_next_button:
                Animation in  = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                
                page1.startAnimation(out);
                page1.setVisibility(View.GONE);
                
                page2.setVisibility(View.VISIBLE);
                page2.startAnimation(in);
                break;        
            default:
                break;
            }
        }
    }
    
    private View rootView;
    /**
     * Both page fields are set in onCreateView and cleared in onDestroy, so onClick depends on the
     * view having been created.
     */
    private View page1;
    private View page2;
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a = null;
        switch(transit){
        case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
        case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
            a = AnimationUtils.loadAnimation(getActivity(), enter?R.anim.fade_in:R.anim.fade_out);
            break;
        default:
            a = super.onCreateAnimation(transit, enter, nextAnim);
            break;
        }
        return a;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_menu_photo, container, false);
        view.setOnTouchListener(new TouchListener());
        view.findViewById(R.id.tutorial_menu_photo_next_button).setOnClickListener(this);
        view.findViewById(R.id.tutorial_menu_photo_close_button).setOnClickListener(this);
        // Visibility is set explicitly each time the view is inflated, so a re-created view always
        // opens on page one whatever the layout file specifies.
        page1 = view.findViewById(R.id.tutorial_menu_photo_01);
        page1.setVisibility(View.VISIBLE);
        
        page2 = view.findViewById(R.id.tutorial_menu_photo_02);
        page2.setVisibility(View.GONE);
        rootView = view;
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Gives the root view to ClickGuard, then clears the root and both page fields so the
        // fragment holds no views after destruction.
        ClickGuard.release(rootView);
        rootView = null;
        page1 = null;
        page2 = null;
        System.gc();
    }
}

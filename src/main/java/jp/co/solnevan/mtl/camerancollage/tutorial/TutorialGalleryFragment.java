/*
 * Shows the gallery tutorial as an overlay that the user closes with one button.
 * TutorialManager.showGallery builds it through newInstance, which stores the is_multiple flag in
 * the arguments. onCreateView reads that flag to show or hide one extra panel, and the close
 * button removes the fragment again by its TAG. The inflated root is kept in rootView so that
 * onDestroy can pass it to ClickGuard.release.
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

public class TutorialGalleryFragment extends Fragment implements View.OnClickListener{
    /**
     * TutorialManager.showGallery adds the fragment under this tag, and dismiss and
     * TutorialManager.isMenuPhotoOrGalleryVisible look it up by the same string, so the tag must
     * stay unique among the activity's fragments.
     */
    public static final String TAG = TutorialGalleryFragment.class.getSimpleName();
    
    /**
     * The flag goes into the arguments Bundle rather than a field because the framework keeps
     * arguments when it re-creates a fragment.
     */
    public static TutorialGalleryFragment newInstance(boolean isMultiple){
        TutorialGalleryFragment fragment = new TutorialGalleryFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_multiple", isMultiple);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Removes whichever fragment holds TAG, not necessarily this instance. Nothing happens when
     * the fragment is detached (getActivity() is null) or no fragment holds the tag.
     * commitAllowingStateLoss lets the removal run even after the activity has saved its state.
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
        // A click is handled only when ClickGuard.canClick() returns true, and any other view id
        // falls through with no effect.
        if (ClickGuard.canClick()){
            switch (v.getId()){
            case R.id.tutorial_gallery_close_button:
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
        View view = inflater.inflate(R.layout.fragment_tutorial_gallery, container, false);
        view.setOnTouchListener(new TouchListener());
        view.findViewById(R.id.tutorial_gallery_close_button).setOnClickListener(this);
        // This requires creation through newInstance, because without arguments getArguments()
        // returns null and this line throws. True makes the second panel VISIBLE, and false makes
        // it GONE so it takes no layout space.
        boolean isMultiple = getArguments().getBoolean("is_multiple");
        view.findViewById(R.id.tutorial_workspace_cameraroll_main02_02).setVisibility(isMultiple ?View.VISIBLE:View.GONE);
        rootView = view;
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pairs with the root captured in onCreateView, and clearing the field afterwards drops
        // this fragment's reference to the view.
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }
}

/*
 * Shows a four-column grid of photos from a Selectable that must be set before the view is
 * created; without one the host activity is finished and no view is returned. A tap on a cell
 * toggles the path stored in that cell's tag, and a toggle that pushes the count past the mode's
 * limit is undone at once. A counter reads "NN/01" or "NN/10". The OK button hands the selected
 * paths to a PhotoPickerActivity host. When an open or close animation ends, the gallery tutorial
 * is shown if it has not been shown yet.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Locale;

import jp.co.solnevan.mtl.camerancollage.PhotoPickerActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.async.WorkerPool;
import jp.co.solnevan.mtl.camerancollage.photos.Selectable;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.animation.AnimationEndListener;

public class PhotoPickerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    // Mode 1 allows a single photo, mode 2 up to ten
    private static final int MODE_SELECT_TEMPLATE = 1;
    private static final int MODE_SELECT_COLLAGE = 2;

    private View rootView;

    /**
     * Not part of the arguments bundle, so setSelectable must be called on each instance before
     * onCreateView.
     */
    private Selectable selectable;

    private GridView gridView;

    private TextView confirmText;

    private int mode;

    public static PhotoPickerFragment newInstance(int mode, String title) {
        PhotoPickerFragment f = new PhotoPickerFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    /**
     * In collage mode with 3 selected this shows "03/10". Locale.US keeps the digits ASCII.
     */
    private void updateCountText(int num_selected) {
        String text;
        if (mode == MODE_SELECT_TEMPLATE) {
            text = "%02d/01";
        } else {
            text = "%02d/10";
        }
        confirmText.setText(String.format(Locale.US, text, num_selected));
    }

    public void setSelectable(Selectable selectable) {
        this.selectable = selectable;
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.canClick()) {
            switch (v.getId()) {
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_photo_picker_ok:
                String uris[] = selectable.getSelectedPaths();
                // With nothing selected the OK button does nothing.
                if (null != uris && uris.length > 0) {
                    FragmentActivity act = getActivity();
                    if (null != act && act instanceof PhotoPickerActivity) {
                        ((PhotoPickerActivity) act).returnPickedUris(uris);
                    }
                }
                break;
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anime;
        // Only open and close transitions get the right-in and right-out animations; any other
        // transit falls back to the default.
        switch(transit) {
        case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
        case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
            int id = (enter)? R.anim.right_in: R.anim.right_out;
            anime = AnimationUtils.loadAnimation(getActivity(), id);
            anime.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!TutorialManager.isGalleryShown()) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof PhotoPickerActivity) {
                            // The flag tells the tutorial whether the picker is in collage mode.
                            TutorialManager.showGallery(activity, mode == MODE_SELECT_COLLAGE);
                        }
                    }
                }
            });
            break;
        default:
            anime = super.onCreateAnimation(transit, enter, nextAnim);
            break;
        }
        return anime;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        if (selectable == null) {
            getActivity().finish();
        } else {
            Bundle args = getArguments();
            mode = args.getInt("mode");
            String title = args.getString("title");

            // Scale factor against a 720-pixel-wide screen; at 1080 pixels it is 1.5, giving
            // columns of 252, horizontal spacing 6 and vertical spacing 13 (13.5 truncated).
            float keisu = (float) getResources().getDisplayMetrics().widthPixels / 720.0f;
            v = inflater.inflate(R.layout.fragment_photo_picker, container, false);

            v.findViewById(R.id.btn_photo_picker_ok).setOnClickListener(this);
            v.findViewById(R.id.btn_back).setVisibility(View.GONE);
            confirmText = (TextView) v.findViewById(R.id.txt_photo_picker_ok);

            gridView = (GridView) v.findViewById(R.id.gridview);
            gridView.setColumnWidth( (int)(168.0f * keisu) );
            gridView.setHorizontalSpacing( (int)(4.0f * keisu) );
            gridView.setVerticalSpacing( (int)(9.0f * keisu) );
            gridView.setAdapter(selectable.getAdapter());
            gridView.setNumColumns(4);
            gridView.setOnItemClickListener(this);

            ((TextView) v.findViewById(R.id.txt_photo_picker_head)).setText(title);
            // The counter starts at "00" whatever the Selectable already holds.
            updateCountText(0);
            rootView = v;
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Clears the WorkerPool queue and closes the Selectable's cursor along with the view.
        WorkerPool.clearQueue();
        if (null != selectable)
            selectable.closeCursor();
        System.gc();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles first and then checks the new count, toggling back if it is over the limit. In
        // template mode with one photo chosen, tapping another gives 2, so it is undone and
        // nothing refreshes; tapping the chosen one gives 0 and is accepted. Cells whose tag is
        // not a String are ignored.
        boolean result = true;
        Object obj = view.getTag();
        if (obj != null && obj instanceof String) {
            String uri = (String) obj;

            selectable.toggleSelection(uri);
            int selected = selectable.getSelectedCount();
            if (mode == MODE_SELECT_TEMPLATE && selected > 1) {
                selectable.toggleSelection(uri);
                result = false;
            }
            if (mode == MODE_SELECT_COLLAGE && selected > 10) {
                selectable.toggleSelection(uri);
                result = false;
            }

            if (result) {
                selectable.getAdapter().notifyDataSetChanged();
                updateCountText(selected);
            }
        }
    }

}

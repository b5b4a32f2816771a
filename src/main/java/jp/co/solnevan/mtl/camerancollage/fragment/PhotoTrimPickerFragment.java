/*
 * Shows up to four trim-shape thumbnails, each loaded through TrimImages.getTrimThumbImage, and
 * tags each slot with its absolute position, start_position plus the slot index. The slot whose
 * position equals selected_position gets a check mark. A tap reads that tag, moves the check mark
 * and reports the position to a parent fragment implementing TrimIndexListener. If a name throws
 * while its slot is being filled, it is skipped and the next name takes that slot.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.collage.TrimImages;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class PhotoTrimPickerFragment extends Fragment implements View.OnClickListener {
    public static interface TrimIndexListener {
        void onTrimIndexSelected(int index);
    }

    private ArrayList<String> items;
    private ImageView  thumbViews[] = new ImageView[4];
    private View       checkViews[] = new View[4];
    private View       frameViews[] = new View[4];
    private View rootView;

    /**
     * Returns the parent fragment only if it implements TrimIndexListener; otherwise taps move the
     * check mark without reporting.
     */
    private TrimIndexListener getListener() {
        Fragment f = getParentFragment();
        if (f == null || !(f instanceof TrimIndexListener)) {
            return null;
        }
        return (TrimIndexListener) f;
    }

    public static PhotoTrimPickerFragment newInstance(
                    int start_position, int selected_position, ArrayList<String> items) {
        PhotoTrimPickerFragment f = new PhotoTrimPickerFragment();
        Bundle args = new Bundle();
        args.putInt("start_position", start_position);
        args.putInt("selected_position", selected_position);
        args.putStringArrayList("items", items);
        f.setArguments(args);
        return f;
    }

    /**
     * select_position is the absolute position read from the tapped view's tag, not the slot
     * index; an unknown view id leaves every check hidden.
     */
    private void selectItem(int id, int select_position) {
        for (View v: checkViews) v.setVisibility(View.INVISIBLE);
        switch (id) {
        case R.id.img_trim_item_1:
            checkViews[0].setVisibility(View.VISIBLE);
            break;
        case R.id.img_trim_item_2:
            checkViews[1].setVisibility(View.VISIBLE);
            break;
        case R.id.img_trim_item_3:
            checkViews[2].setVisibility(View.VISIBLE);
            break;
        case R.id.img_trim_item_4:
            checkViews[3].setVisibility(View.VISIBLE);
            break;
        }
        TrimIndexListener listener = getListener();
        if (null != listener)
            listener.onTrimIndexSelected(select_position);
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.canClick()) {
            switch (v.getId()) {
            case R.id.img_trim_item_1:
            case R.id.img_trim_item_2:
            case R.id.img_trim_item_3:
            case R.id.img_trim_item_4:
                // Tags are set in onCreateView only for filled slots, and only filled slots are
                // made visible and so tappable.
                Integer tag = (Integer) v.getTag();
                selectItem(v.getId(), tag.intValue());
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_trim_picker, container, false);

        thumbViews[0] = (ImageView) v.findViewById(R.id.img_trim_item_1);
        thumbViews[1] = (ImageView) v.findViewById(R.id.img_trim_item_2);
        thumbViews[2] = (ImageView) v.findViewById(R.id.img_trim_item_3);
        thumbViews[3] = (ImageView) v.findViewById(R.id.img_trim_item_4);
        for (ImageView img: thumbViews) {
            img.setVisibility(View.INVISIBLE);
            img.setOnClickListener(this);
        }

        checkViews[0] = v.findViewById(R.id.check_trim_item_1);
        checkViews[1] = v.findViewById(R.id.check_trim_item_2);
        checkViews[2] = v.findViewById(R.id.check_trim_item_3);
        checkViews[3] = v.findViewById(R.id.check_trim_item_4);
        for (View ivView: checkViews) ivView.setVisibility(View.INVISIBLE);

        frameViews[0] = v.findViewById(R.id.bg_trim_item_1);
        frameViews[1] = v.findViewById(R.id.bg_trim_item_2);
        frameViews[2] = v.findViewById(R.id.bg_trim_item_3);
        frameViews[3] = v.findViewById(R.id.bg_trim_item_4);
        for (View ivView: frameViews) ivView.setVisibility(View.INVISIBLE);

        Bundle args = getArguments();
        items = args.getStringArrayList("items");
        int position = args.getInt("start_position");
        int selected_position = args.getInt("selected_position");
        // i counts filled slots and advances only after a slot is fully set up. With
        // start_position 8 and three names the tags are 8, 9 and 10, and a selected_position of 9
        // checks the second slot.
        int i = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        ScreenInfo screenInfo = ScreenInfo.getInstance();
        options.inSampleSize = screenInfo.getLayoutMode();
        options.inPreferredConfig = screenInfo.getConfig(true);
        for (String name : items) {
            try {
                String path = "trim/" + name;
                int p = position + i;
                Bitmap bitmap = TrimImages.getTrimThumbImage(name);
                thumbViews[i].setImageBitmap(bitmap);
                thumbViews[i].setVisibility(View.VISIBLE);
                thumbViews[i].setTag(Integer.valueOf(p));
                frameViews[i].setVisibility(View.VISIBLE);
                if (p == selected_position) {
                    checkViews[i].setVisibility(View.VISIBLE);
                }
                i++;
            } catch(Exception ex) { }
        }
        rootView = v;
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup runs in onDestroy: the ClickGuard state for the root view is released and the
        // reference dropped.
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }
}

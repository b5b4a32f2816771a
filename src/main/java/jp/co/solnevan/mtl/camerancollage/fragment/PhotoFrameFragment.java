/*
 * Shows up to four frame thumbnails for the given asset ids and puts a check mark on the selected
 * one. Tapping a thumbnail records that frame's id, moves the check mark, and reports the id to a
 * parent fragment that implements FrameSelectionListener. An id of -1 means "no frame" and is
 * shown with a fixed image.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.async.BitmapAsyncLoader;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class PhotoFrameFragment extends Fragment implements OnClickListener {

	public interface FrameSelectionListener {
		void onFrameSelected(long assetId);
	}

	/**
	 * frameIds may hold at most four ids, one for each slot in the view arrays.
	 */
	public static PhotoFrameFragment newInstance(long[] frameIds, long selectedId) {
		PhotoFrameFragment fragment = new PhotoFrameFragment();

		Bundle bundle = new Bundle();
        bundle.putLongArray("ids", frameIds);
        bundle.putLong("selected_id", selectedId);
        fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Slot i in both arrays corresponds to frameIds[i].
	 */
	private ImageView[] frameViews = new ImageView[4];
	private View[] checkViews = new View[4];

	private long selectedId;
	private long[] frameIds;

	private View rootView;

	private FrameSelectionListener getSelectionListener() {
		Fragment f = getParentFragment();

		if (f != null && f instanceof FrameSelectionListener) {
			FrameSelectionListener callback = (FrameSelectionListener) f;
			return callback;
		} else {
			return null;
		}
	}

	private void selectFrame(int id) {
		// All check marks are hidden first, so only the tapped slot ends up checked.
		for (View check: checkViews) {
			check.setVisibility(View.INVISIBLE);
		}

		switch (id) {
			case R.id.img_frame_item_1:
			    checkViews[0].setVisibility(View.VISIBLE);
				break;

			case R.id.img_frame_item_2:
			    checkViews[1].setVisibility(View.VISIBLE);
				break;

			case R.id.img_frame_item_3:
			    checkViews[2].setVisibility(View.VISIBLE);
				break;

			case R.id.img_frame_item_4:
			    checkViews[3].setVisibility(View.VISIBLE);
				break;
		}

		FrameSelectionListener callback = getSelectionListener();
		if (callback != null) {
			// Reports the field rather than the view id, so onClick must set selectedId before
			// calling this method.
			callback.onFrameSelected(selectedId);
		}
	}

	@Override
	public void onClick(View v) {
		if (ClickGuard.canClick()) {
			switch (v.getId()) {
				case R.id.img_frame_item_1:
					// The slot's index picks its id from the array passed to newInstance.
					selectedId = frameIds[0];
					selectFrame(v.getId());
					break;

				case R.id.img_frame_item_2:
					selectedId = frameIds[1];
					selectFrame(v.getId());
					break;

				case R.id.img_frame_item_3:
					selectedId = frameIds[2];
					selectFrame(v.getId());
					break;

				case R.id.img_frame_item_4:
					selectedId = frameIds[3];
					selectFrame(v.getId());
					break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_photo_frame_picker, container, false);

		// Get views
		frameViews[0] = (ImageView) view.findViewById(R.id.img_frame_item_1);
		frameViews[1] = (ImageView) view.findViewById(R.id.img_frame_item_2);
		frameViews[2] = (ImageView) view.findViewById(R.id.img_frame_item_3);
		frameViews[3] = (ImageView) view.findViewById(R.id.img_frame_item_4);

		// All slots start hidden; the loop below shows only those that have an id, so with two ids
		// slots 3 and 4 stay hidden.
		for (ImageView frameView: frameViews) {
			frameView.setVisibility(View.INVISIBLE);
			frameView.setOnClickListener(this);
		}

		checkViews[0] = view.findViewById(R.id.check_frame_item_1);
		checkViews[1] = view.findViewById(R.id.check_frame_item_2);
		checkViews[2] = view.findViewById(R.id.check_frame_item_3);
		checkViews[3] = view.findViewById(R.id.check_frame_item_4);

		for (View checkView: checkViews) {
			checkView.setVisibility(View.INVISIBLE);
		}


		// Get Arguments
		Bundle bundle = getArguments();
		frameIds = bundle.getLongArray("ids");
		selectedId = bundle.getLong("selected_id");

		// Get frames
		BrandAssetDao dao = new BrandAssetDao();
		List<BrandAsset> frames = dao.findByIds(frameIds);

		// An id of -1 stands for "no frame"
		if (frameIds[0] == -1L) {
			frames.add(0, new BrandAsset());
		}

		for (int i=0; i<frameIds.length; i++) {
			if (frameIds[i] != -1L) {
				BitmapAsyncLoader loader = new BitmapAsyncLoader(frameViews[i], frames.get(i));
				loader.loadNow();
			} else {
				frameViews[i].setImageResource(R.drawable.frame_none);
			}
			frameViews[i].setVisibility(View.VISIBLE);

			// Marks the initial selection without notifying the listener; only taps report a
			// selection.
			if (frameIds[i] == selectedId) {
		        checkViews[i].setVisibility(View.VISIBLE);
			}
		}

		this.rootView = view;

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// rootView is released through ClickGuard and then cleared, so the fragment no longer
		// references its view hierarchy.
		ClickGuard.release(rootView);
		rootView = null;
		System.gc();
	}
}

/*
 * Lists the places a photo can be picked from inside a PhotoPickerActivity, plus a camera button.
 * onCreate builds the adapter, onCreateView attaches it to the list and fills it from
 * PhotoSourceLoader, and each gallery or album row starts a background task that draws its newest
 * matching image as a rounded thumbnail. Tapping a row either pushes a PhotoPickerFragment into
 * the overlay container or starts the system content picker, and the camera button starts image
 * capture into a temp file. Both activity results come back through onActivityResult, which hands
 * one path to the host's returnPickedUris.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.PhotoPickerActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.photos.BitmapCache;
import jp.co.solnevan.mtl.camerancollage.photos.GalleryAdapter;
import jp.co.solnevan.mtl.camerancollage.photos.PhotoSourceLoader;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class PhotoSourceFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private View rootView;

	private ListView listView;
	private PhotoSourceAdapter adapter;

	/**
	 * Tracks which header the list currently shows, MODE_ALL or MODE_FACEBOOK. switchToAllPhotos
	 * compares against it to decide whether to reload.
	 */
	private int listMode;

	/**
	 * Read from the host activity again on each row tap and passed to the PhotoPickerFragment that
	 * the tap opens.
	 */
	private int pickerMode;// PickingModeを保持

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation ret = null;
		// On open, the entering fragment gets right_in and the leaving one gets left_out. On close
		// the mirror pair left_in and right_out is used, so back navigation slides the other way.
		switch (transit) {
		case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
			ret = AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.right_in : R.anim.left_out);
			break;
		case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
			ret = AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.left_in : R.anim.right_out);
			break;
		default:
			ret = super.onCreateAnimation(transit, enter, nextAnim);
		}
		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_photo_source, container,
				false);
		v.findViewById(R.id.btn_back).setVisibility(View.GONE);// 現状はBackは必要ない
		v.findViewById(R.id.btn_photo_camera).setOnClickListener(this);
		listView = (ListView) v.findViewById(R.id.listview);
		View footer = inflater.inflate(R.layout.list_footer_photo_source,
				container, false);
		// The footer is added before setAdapter, because older platform versions require that
		// order. With no header, the footer's position equals the adapter count, which onItemClick
		// relies on to ignore taps on it.
		listView.addFooterView(footer);
		// The adapter was created in onCreate, which the framework calls before onCreateView.
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(this);
		rootView = v;
		// This runs after rootView is set, because updateList returns early while rootView is
		// null.
		updateList(MODE_ALL, PhotoSourceLoader.getInstance().getSources());
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 未表示の場合のみチュートリアルを表示
		if (!TutorialManager.isMenuPhotoShown()) {
			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof PhotoPickerActivity) {
				TutorialManager.showMenuPhoto(activity);
			}
		}
	}

	static final int MODE_ALL = 0;
	static final int MODE_FACEBOOK = 1;

	/**
	 * Sets the header text for the mode, swaps in the given list by reference, and scrolls back to
	 * the top. Both modes do the same list work and differ only in the header string. Any other
	 * mode value updates listMode but leaves the header and list untouched.
	 */
	private void updateList(int listMode, List<PhotoSourceItem> sources) {
		if (rootView == null) {
			return;
		}
		TextView tv = (TextView) rootView
				.findViewById(R.id.text_photo_picker_head);
		this.listMode = listMode;
		switch (this.listMode) {
		case MODE_ALL:
			tv.setText(R.string.add_photo);
			adapter.setItems(sources);
			adapter.notifyDataSetChanged();
			listView.setSelection(0);
			break;
		case MODE_FACEBOOK:
			tv.setText(R.string.from_facebook);
			adapter.setItems(sources);
			adapter.notifyDataSetChanged();
			listView.setSelection(0);
			break;
		}
	}

	/* 全ソース表示に戻す。切り替えた場合はtrueを返す */
	public boolean switchToAllPhotos() {
		// For example, after updateList(MODE_FACEBOOK, ...) this reloads all sources and returns
		// true. Called a second time, it returns false without touching the list.
		boolean ret = false;
		if (this.listMode != MODE_ALL) {
			updateList(MODE_ALL, PhotoSourceLoader.getInstance().getSources());
			ret = true;
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new PhotoSourceAdapter(getActivity().getApplicationContext());
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Nothing navigates if ClickGuard rejects the tap or the host is not a
		// PhotoPickerActivity.
		if (!ClickGuard.canClick()) {
			return;
		}
		if (getActivity() instanceof PhotoPickerActivity) {
			pickerMode = ((PhotoPickerActivity) getActivity()).getPickMode();
		} else {
			return;
		}
		// The position check skips the footer row. The back stack check lets only one picker be
		// pushed: a second tap while one is already on the stack does nothing.
		if (position < this.adapter.getCount() && getFragmentManager().getBackStackEntryCount() <= 0) {
			PhotoSourceItem item = this.adapter.getItemAt(position);
			if (item.getType() == 1) {// gallery
				// Type 1 opens a picker fed by an unfiltered GalleryAdapter and titled with the
				// gallery string. It replaces whatever is in fragment_overlay and goes on the back
				// stack, so back returns here.
				PhotoPickerFragment f = PhotoPickerFragment.newInstance(
                        pickerMode,
                        getString(R.string.gallery));
				f.setSelectable(new GalleryAdapter(getActivity()
						.getApplicationContext()));
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_overlay, f)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.addToBackStack("").commitAllowingStateLoss();
			} else if (item.getType() == 10) {// album
				PhotoPickerFragment f = PhotoPickerFragment.newInstance(
						pickerMode,
						item.getLabel());
				// Type 10 narrows the gallery to image paths that start with the item's data.
				// Single quotes are doubled so the path stays inside the quoted LIKE literal: data
				// of /sdcard/it's gives _data LIKE '/sdcard/it''s%'. A null data becomes the text
				// null through String.valueOf.
				f.setSelectable(new GalleryAdapter(getActivity()
						.getApplicationContext(), MediaStore.Images.Media.DATA
						+ " LIKE '" + String.valueOf(item.getData()).replace("'", "''") + "%'"));
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_overlay, f)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.addToBackStack("").commitAllowingStateLoss();
			} else if (item.getType() == 3) {// file
				// Type 3 asks any app that can supply an image for content, and the chosen uri
				// comes back under REQUEST_FILE.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*"); // 画像だけにフィルタリングする
				try {
					// startActivityForResult throws when no activity matches the intent; the
					// exception is swallowed here, so the tap does nothing.
					startActivityForResult(intent, REQUEST_FILE);
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * When true, onResume looks for a LoadingDialogFragment under its tag among the child
	 * fragments. The flag is cleared only once that dialog is found and removed.
	 */
	private boolean childFragmentPending = false;

	@Override
	public void onResume() {
		super.onResume();
		// 保留中のロード中ダイアログを取り除く
		if(childFragmentPending) {
			Fragment f = getChildFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
			if(f != null) {
				getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
				childFragmentPending = false;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Request codes for the two activities started here; onActivityResult switches on them.
	 */
	private static final int REQUEST_CAMERA = 10;
	private static final int REQUEST_FILE = 11;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				// This is the same temp file the camera was told to write in onClick. That click
				// deletes any old copy first, so if the file exists here it is the new capture.
				File file = StorageUtils.getTempFile();
				if (file.exists()) {
					FragmentActivity activity = getActivity();
					if (activity != null && activity instanceof PhotoPickerActivity) {
						((PhotoPickerActivity) activity).returnPickedUris(new String[]{file.getAbsolutePath()});
					}
				}
			}
			break;
		case REQUEST_FILE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri uri = data.getData();
				// The content uri is turned into a file path; when that yields null, nothing is
				// returned to the host.
				String path = FileUtils.getPathFromUri(uri);
				FragmentActivity activity = getActivity();
				if (path != null && activity != null && activity instanceof PhotoPickerActivity) {
					((PhotoPickerActivity) activity).returnPickedUris(new String[]{path});
				}
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClickGuard.release(rootView);
		rootView = null;
		System.gc();
	}

	@Override
	public void onClick(View v) {
		if(ClickGuard.canClick()) {
			switch (v.getId()) {
			case R.id.btn_back:
				getActivity().onBackPressed();
				break;
			case R.id.btn_photo_camera:
				// Any earlier temp file is removed first, so a file found after capture in
				// onActivityResult can only have been written by the camera.
				File file = StorageUtils.getTempFile();
				if (file.exists()) {
					file.delete();
				}
				Uri uri = Uri.fromFile(file);
				Intent intent = new Intent();
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the full image to this file instead of
				// putting a small bitmap in the result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				try {
					startActivityForResult(intent, REQUEST_CAMERA);
				} catch (Exception e) {
				}
				break;
			}
		}
	}

	/**
	 * Loads one row's thumbnail off the UI thread: doInBackground builds the bitmap and
	 * onPostExecute sets it on the row's ImageView. The view is held weakly so the task does not
	 * keep it alive, and if it is gone by then the result is dropped.
	 */
	static private class ThumbnailLoadTask extends AsyncTask {
		WeakReference<ImageView> imageRef;
		ContentResolver resolver;
		String selection;
		Context context;

		public ThumbnailLoadTask(ImageView imageView, Context ctx,
				String selection) {
			imageRef = new WeakReference<ImageView>(imageView);
			context = ctx;
			resolver = ctx.getContentResolver();
			this.selection = selection;
		}

		/**
		 * Returns a 109 by 109 rounded thumbnail of the newest image by date taken. It uses the
		 * newest image whose path starts with selection, or the newest image overall when
		 * selection is null. Returns null when nothing matches or any step throws, and the cursor
		 * is closed in every case.
		 */
		protected Bitmap loadThumbnail(Void... params) {
			int width = 109;
			int height = 109;
			Bitmap bmp = null;
			Cursor cursor = null;
			try {
				String selectString = null;
				String[] selectArgs = null;
				if (selection != null) {
					selectString = MediaStore.Images.Media.DATA + " LIKE ?";
					// The prefix is a bound argument with % appended, so a selection of
					// /DCIM/Camera matches /DCIM/Camera/a.jpg.
					selectArgs = new String[]{selection + "%"};
				}
				cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.ImageColumns.DATA},
                        selectString, selectArgs, "datetaken DESC");
				if (cursor == null || !cursor.moveToFirst())
					return null;

				long id = cursor.getLong(0);
                int orientation = cursor.getInt(1);
				// The cache key is the image id, so rows whose newest image is the same share one
				// cached bitmap. A cache hit is already rotated and framed, so it is returned at
				// once.
				String key = "gallery_ic_" + (id);
				bmp = BitmapCache.get(key);
				if (bmp != null) {
					return bmp;
				}

					String path = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					// Tries GalleryAdapter's thumbnail for the file path first, then the platform
					// micro thumbnail by id. If both give null, the row keeps its icon.
					bmp = GalleryAdapter.getThumbnail(context, path);

					if(bmp == null) {
						// fall back to the MediaStore thumbnail
                        bmp = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
					}

					if(bmp == null)return null;
					// Any size other than exactly 109 by 109 is stretched to that square without
					// keeping the aspect ratio.
					if (bmp.getWidth() != width || bmp.getHeight() != height) {
						bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
					}

				if(bmp == null)return null;
                //rotate
                if (null != bmp && orientation > 0) {
                    // Orientation is in degrees from the media store, and the square is rotated by
                    // that angle. If rotating throws or runs out of memory, the unrotated bitmap
                    // is kept. On success, the old bitmap is passed to
                    // BitmapUtils.recycleReplaced.
                    Bitmap newBmp = null;
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    try {
                    	newBmp =  Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    } catch(Exception e) {
                        //keep the unrotated bitmap
                    } catch(OutOfMemoryError e) {
                        //out of memory
                    }
                    if (null == newBmp) {
                        newBmp = bmp;
                    } else {
                        BitmapUtils.recycleReplaced( bmp, newBmp );
                    }
                    bmp = newBmp;
                }

                    // apply rounded corner frame
                    final int low = 2;
                    // Builds the frame on a new 109 by 109 ARGB canvas cleared to transparent. It
                    // draws an opaque rounded rectangle from 2 to 107 on each axis with radius 12,
                    // then draws the source with SRC_IN so only pixels inside that shape survive.
                    // The full square is scaled into the 105 by 105 inset, which leaves a
                    // transparent 2 pixel margin.
                    final int high = 107;
                    final int round = 12;
                    Bitmap prev = bmp;
                    bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Rect rect = new Rect(0, 0, width, height);
                    RectF rectF = new RectF(
                            low, low,
                            high, high);
                    canvas.drawColor(0);
                    canvas.drawRoundRect(rectF, round, round, p);
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(prev, rect, rectF, p);
					// 成功時のみキャッシュ
					if(bmp != null) {
						BitmapCache.put(key, bmp);
					}
			} catch (Exception e) {
				bmp = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return bmp;
		}

		protected void showThumbnail(Bitmap bmp) {
			ImageView image = imageRef.get();
			if (image != null && bmp != null) {
				image.setImageBitmap(bmp);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Each task is started with an empty Void array, so this cast holds; the result is the
			// bitmap or null.
			return loadThumbnail((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showThumbnail((Bitmap) result);
		}
	};

	/**
	 * Rows come from the list passed to setItems, kept by reference rather than copied, and item
	 * ids are positions. The list starts empty, so getCount is zero until updateList runs.
	 */
	static class PhotoSourceAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<PhotoSourceItem> items;
		Context context;

		public PhotoSourceAdapter(Context ctx) {
			super();
			inflater = LayoutInflater.from(ctx);
			context = ctx;
			items = new ArrayList<PhotoSourceItem>();
		}

		public PhotoSourceItem getItemAt(int position) {
			return items.get(position);
		}

		public void setItems(List<PhotoSourceItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = inflater.inflate(R.layout.list_item_photo_source, parent,
					false);
			ImageView iv = (ImageView) v
					.findViewById(R.id.img_photo_picker_list_item);
			PhotoSourceItem item = getItemAt(position);
			// The item's icon is shown at once and stays in place if the thumbnail task yields
			// null.
			iv.setImageResource(item.getIconRes());// first image

			// Only types 1 and 10 get a thumbnail task, with the item's data as the path prefix. A
			// new task starts on every getView call for such a row.
			if (item.getType() == 1
					|| item.getType() == 10) {// Trigger
																		// to
																		// load
																		// thumbnail
				ThumbnailLoadTask exe = new ThumbnailLoadTask(iv,
						context,
						item.getData());
				exe.execute(new Void[0]);
			}
			TextView tv = (TextView) v
					.findViewById(R.id.txt_photo_picker_list_item);
			tv.setText(item.getLabel());
			return v;
		}

	}

	// List用のPhotoSourceItem
	public static class PhotoSourceItem {
		/**
		 * type picks the row's action in onItemClick (1, 10 or 3) and whether getView loads a
		 * thumbnail. data is the path prefix used for that thumbnail and for album filtering.
		 */
		int type;
		int iconRes;
		String label;
		String data;

		public PhotoSourceItem(int type, int iconRes,
				String label, String data) {
			this.type = type;
			this.iconRes = iconRes;
			this.label = label;
			this.data = data;
		}

		public int getType() {
			return type;
		}

		public int getIconRes() {
			return iconRes;
		}

		public String getLabel() {
			return label;
		}

		public String getData() {
			return data;
		}
	}

}

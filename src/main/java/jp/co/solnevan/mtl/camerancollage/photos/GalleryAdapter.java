/*
 * Grid adapter over the device's MediaStore images, newest taken first, that shows square
 * thumbnails and tracks which image paths the user has selected. bindView shows a cached thumbnail
 * at once, or a loading placeholder, and then queues a ThumbnailTask on WorkerPool. The task's
 * execute builds the thumbnail and stores it in BitmapCache, and onComplete reads it back from
 * that cache and sets it on the view only if the view's tag still holds the same path. The static
 * appContext is set by each constructor and is what the task uses to look up thumbnails.
 */
package jp.co.solnevan.mtl.camerancollage.photos;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.async.WorkerPool;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.widget.CCCheckableImageView;

public class GalleryAdapter extends CursorAdapter implements Selectable {

    /**
     * Shared by all instances, so the context of the most recently constructed adapter is the one
     * in use.
     */
    private static Context appContext;
    private ContentResolver resolver;
    private ArrayList<String> selectedPaths = new ArrayList<String>();


    public GalleryAdapter(Context context) {
        this(context, null);
    }

    /**
     * selection is a MediaStore where clause; null lists every external image.
     */
    public GalleryAdapter(Context context, String selection) {
        super(context, queryImages(context, selection), false);
        appContext = context;
        resolver = context.getContentResolver();
    }


    /**
     * Produces a bitmap only on devices whose manufacturer is ASUS. It reads the MediaStore mini
     * thumbnail file, or, when that file is missing, decodes the original and writes the result to
     * the thumbnail path for next time. Elsewhere, or when no thumbnail entry is found, it returns
     * null, and the caller falls back to MediaStore's micro thumbnail.
     */
    public static Bitmap getThumbnail(Context context, String path){
        Bitmap bitmap = null;
        String model = Build.MANUFACTURER.toUpperCase();
        if(model.equals("ASUS")) {
            String thumbnail = queryThumbnailPath(context, path);
            if(thumbnail != null){
                File file = new File(thumbnail);
                if(file.exists()) {
                    bitmap = decodeSampled(thumbnail);
                }else{
                    bitmap = decodeSampled(path);
                    saveBitmap(bitmap, file.getParent(), file.getName());
                }
            }
        }
        return bitmap;
    }

    private static void saveBitmap(Bitmap bitmap, String dir_path, String file_name){

        // Skips a null bitmap or empty names, creates the directory if needed, then writes a JPEG
        // at quality 70; an IOException is printed, not rethrown.
        if( bitmap != null && !dir_path.isEmpty() && !file_name.isEmpty() ){
            FileOutputStream out = null;
            File dir = new File(dir_path);
            File file;

            if( !dir.exists() ){
                dir.mkdirs();
            }

            try {
                file = new File(dir, file_name);
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try{
                    if(out != null) out.close();
                }catch(Exception e){
                }
            }
        }
    }


    private static Cursor queryImages(Context context, String selection){
        // 日付降順でソートして取得
        String sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                selection,
                null,
                sortOrder);
        if(cursor != null){
            // Puts the cursor on its first row before CursorAdapter receives it; a null cursor is
            // passed through.
            cursor.moveToFirst();
        }
        return cursor;
    }

    private static Bitmap decodeSampled(String path){

        int scale = 1;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Doubles the sample size while the image, halved once more, is still at least 128 on both
        // sides. For 4000x3000 it goes 2, 4, 8, 16, then stops at 4000/16/2 = 125, decoding about
        // 250x187.
        while(options.outWidth/scale/2 >= 128 && options.outHeight/scale/2 >= 128) {
            scale *= 2;
        }

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap  bitmap = BitmapFactory.decodeFile(path, options);
        // Center-crops and scales to exactly 128x128 and recycles the larger decoded bitmap.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 128, 128, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return bitmap;
    }


    private static String queryThumbnailPath(Context context, String path){
        String thumbnail = null;
        long id = -1;

        String[] projection = { MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {path};

        // Finds the image's _ID by exact file path; if no row matches, id stays -1 and no
        // thumbnail lookup is made.
        Cursor cursor =  context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if(cursor != null && cursor.moveToFirst()){
            int index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            id = cursor.getInt(index);
        }
        if(cursor != null){
            cursor.close();
        }

        if(id >= 0) {
            cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (cursor != null) {
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    // null is returned when MediaStore has no mini thumbnail row for the id.
                    thumbnail = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                }
                cursor.close();
            }
        }
        return thumbnail;
    }

    @Override
    public BaseAdapter getAdapter() {
        return this;
    }

    @Override
    public void toggleSelection(String element) {
        if(selectedPaths.contains(element)){
            selectedPaths.remove(element) ;
        }else{
            selectedPaths.add(element);
        }
    }

    @Override
    public String[] getSelectedPaths() {
        final int SIZE = selectedPaths.size();
        String[] selectedFilePaths = new String[SIZE];

        for (int i = 0; i < SIZE; i++) {
            selectedFilePaths[i] = selectedPaths.get(i);
        }
        return selectedFilePaths;
    }

    /**
     * Cursorの中身を画面に描画します
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        int orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
        final CCCheckableImageView imageView = (CCCheckableImageView) view;

        // The tag marks which image this reused view now shows; ThumbnailTask.onComplete compares
        // against it so that a late result cannot land on a view that was reused for another row.
        imageView.setTag(path);
        Bitmap bitmap = BitmapCache.get(path);

        if(bitmap != null){
            imageView.setImageBitmap(bitmap);
        }else{
            imageView.setImageResource(R.drawable.grid_item_loading);
            // The view keeps the placeholder until the task's onComplete finds the bitmap in
            // BitmapCache.
            WorkerPool.enqueue(new ThumbnailTask(resolver, imageView, id, path, orientation));
        }
        // Checked state is set again on each bind because views are reused across rows.
        imageView.setChecked(selectedPaths.contains(path));
    }

    /**
     * Cursorを閉じる
     */
    @Override
    public void closeCursor() {
        final Cursor cursor = this.getCursor();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedPaths.size();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        return layoutInflater.inflate(R.layout.grid_item_photo_picker, viewGroup, false);
    }

    /**
     * Holds the resolver and the view weakly so a queued task does not keep them alive; if the
     * resolver is gone, execute does nothing, and if the view is gone, onComplete does nothing.
     */
    private static class ThumbnailTask implements WorkerPool.Job{

        WeakReference<ContentResolver> resolverRef;
        WeakReference<ImageView> viewRef;
        long imageId;
        int orientation;
        String path;

        public ThumbnailTask(ContentResolver resolver, ImageView imageView, long id, String path, int orientation){
            this.resolverRef = new WeakReference<ContentResolver>(resolver);
            this.viewRef = new WeakReference<ImageView>(imageView);
            this.imageId = id;
            this.path = path;
            this.orientation = orientation;
        }

        @Override
        public void execute() {
            Bitmap bitmap = null;
            ContentResolver resolver = resolverRef.get();

            if(resolver != null){
                // The device-specific lookup comes first, and MICRO_KIND is the fallback on other
                // devices and when that lookup finds nothing.
                bitmap = getThumbnail(appContext, path);
                if(bitmap == null) {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                }

                // Rotates by the MediaStore orientation in degrees; if rotation throws or runs out
                // of memory, the unrotated bitmap is kept.
                if(bitmap != null && orientation > 0){
                    final Matrix mat = new Matrix();
                    mat.postRotate(orientation);
                    Bitmap rotateBitmap = null;
                    try {
                        rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                    } catch (Exception e) {
                        //bitmapの回転に失敗。
                    } catch(OutOfMemoryError e) {
                        //bitmapの回転に失敗。
                    }

                    if(rotateBitmap != null){
                        BitmapUtils.recycleReplaced(bitmap, rotateBitmap);
                        bitmap = rotateBitmap;
                    }
                }

                if(bitmap != null){
                    // The result goes only into the cache, and onComplete fetches it back from
                    // there, so if it is evicted first the placeholder stays.
                    BitmapCache.put(path, bitmap);
                }
            }
        }

        @Override
        public void onComplete() {
            ImageView view = viewRef.get();
            if(view != null){
                Bitmap bitmap = BitmapCache.get(path);
                // Skips recycled bitmaps and views whose tag no longer matches this path.
                if(bitmap != null && !bitmap.isRecycled()){
                    Object tag = view.getTag();
                    if(tag != null && tag instanceof String &&  ((String)tag).equals(path) ){
                        view.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }
}

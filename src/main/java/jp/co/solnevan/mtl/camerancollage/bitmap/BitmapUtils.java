/*
 * Static helpers load, scale, crop, rotate, copy, create and save Android bitmaps, and report
 * failure through a StateHolder status instead of throwing. Every method that takes a StateHolder
 * first resets it to 0, so the caller sees only the outcome of the last step. File loading goes
 * through decodeFile: getImageSize calls it in bounds-only mode to read dimensions.
 * loadScaledBitmap and loadSampledBitmap use that size, decode at a coarse sample size, then
 * finish with resizeBitmap and recycle the intermediate bitmap. getImageOrientation reads the
 * rotation from the media store and falls back to the file's EXIF tag.
 */
package jp.co.solnevan.mtl.camerancollage.bitmap;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.app.StateHolder;

/**
 * ビットマップ操作<br>
 * エラーステータス: 0=正常, 1=例外, 2=パス不正, 3=入出力エラー, 4=メモリ不足
 */
public class BitmapUtils {

	/**
	 * Bitmapを破棄する
	 * 
	 * @param bmp ビットマップ
	 */
	public static void recycleBitmap(Bitmap bmp) {

		// Null and already-recycled bitmaps are ignored, so calling this twice on the same bitmap
		// does no harm.
		if (bmp != null && bmp.isRecycled() == false) {
			bmp.recycle();
		}
		
	}

	/**
	 * Bitmapを破棄する<br>
	 * 新しいBitmapと同じものの場合は破棄しない。
	 * 
	 * @param recycleBmp 破棄するBitmap
	 * @param newBmp 新しいBitmap
	 */
	public static void recycleReplaced(Bitmap recycleBmp, Bitmap newBmp) {

		if (recycleBmp != null) {
			// Compares hashCode values so that, when an operation handed back the very same
			// object, that bitmap is not recycled out from under the caller.
			if (newBmp == null
					|| recycleBmp.hashCode() != newBmp.hashCode()) {
				BitmapUtils.recycleBitmap(recycleBmp);
			}
		}
	}

	/**
	 * Bitmapの有効性を調べる
	 * 
	 * @param bmp ビットマップ
	 * @return 無効ならtrue、有効ならfalseを返す
	 */
	public static boolean isInvalid(Bitmap bmp) {
		return (bmp == null || bmp.isRecycled());
	}

	/**
	 * 元イメージと表示先のサイズの比率を計算する
	 * 
	 * @param imageW 元イメージの横幅
	 * @param imageH 元イメージの高さ
	 * @param dispW 表示先サイズの横幅
	 * @param dispH 表示先サイズの高さ
	 */
	public static float computeFitScale(float imageW,
			float imageH, float dispW, float dispH) {

		float scale = 0;
		// Compares aspect ratios. For a 4000x3000 image and a 1000x500 target, 1.33 < 2.0, so the
		// width ratio 4000/1000 = 4 is returned, and 4000x3000 / 4 = 1000x750. A zero height gives
		// Infinity or NaN, not an exception.
		if ((imageW / imageH) > (dispW / dispH)) {
			// 高さの比率
			scale = imageH / dispH;
		} else {
			// 横幅の比率
			scale = imageW / dispW;
		}

		return scale;
	}

	/**
	 * 元イメージと表示先のサイズの比率を計算する
	 * 
	 * @param imageW 元イメージの横幅
	 * @param imageH 元イメージの高さ
	 * @param dispW 表示先サイズの横幅
	 * @param dispH 表示先サイズの高さ
	 */
	public static float computeFillScale(float imageW,
			float imageH, float dispW, float dispH) {
		
		float scale = 0;
		// Same inputs as above (4000x3000 into 1000x500) take the height branch here: 3000/500 =
		// 6, and 4000x3000 / 6 ≈ 667x500.
		if ((imageW / imageH) > (dispW / dispH)) {
			// 横幅の比率
			scale = imageW / dispW;
		} else {
			// 高さの比率
			scale = imageH / dispH;
		}
		
		return scale;
	}

	/**
	 * リソースからBitmapを読み込む
	 * 
	 * @param resId リソースID
	 * @param err エラーステータス
	 * @return ビットマップ
	 */
	public static Bitmap loadResourceBitmap(int resId, StateHolder err) {

		StateHolder.setValue(err, 0);
		Bitmap bitmap = null;
		try {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
			// turned into status 4.
			bitmap = BitmapFactory.decodeResource(CameranCollage
					.getAppContext().getResources(), resId);
		} catch (Exception e) {
			StateHolder.setValue(err, 1);
		} catch (OutOfMemoryError e) {
			StateHolder.setValue(err, 4);
		}

		return bitmap;
	}

	/**
	 * 指定された倍率でBitmapをリサイズする
	 * 
	 * @param bitmap リサイズ元
	 * @param scale 倍率
	 * @param err エラーステータス
	 * @return ビットマップ
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float scale,
			StateHolder err) {

		StateHolder.setValue(err, 0);
		if (isInvalid(bitmap) == true) {
			StateHolder.setValue(err, 1);
			return null;
		}

		// The products are truncated, so 101 px at 0.5 gives 50. A result of 0 makes
		// createScaledBitmap throw, which resizeBitmap reports as status 1.
		return resizeBitmap(bitmap, (int) (bitmap.getWidth() * scale),
				(int) (bitmap.getHeight() * scale), err);
	}

	/**
	 * 画像サイズに倍率を掛けたサイズでビットマップを読み込む
	 * 
	 * @param filePath 画像のファイルパス
	 * @param scale 倍率
	 * @param err エラーステータス
	 * 
	 */
	public static Bitmap loadScaledBitmap(String filePath, float scale,
			StateHolder err) {

		StateHolder.setValue(err, 0);

		// Reads only the image header, so no pixels are allocated just to learn the size.
		Point nativeImgSize = getImageSize(filePath);
		if (nativeImgSize == null || nativeImgSize.x <= 0
				|| nativeImgSize.y <= 0) {
			StateHolder
					.setValue(err, 1);
			return null;
		}

		int w = (int) (nativeImgSize.x * scale);
		int h = (int) (nativeImgSize.y * scale);

		return loadSampledBitmap(filePath, w, h, err);
	}

	/**
	 * 指定されたサイズに縮小したビットマップを読み込む
	 * @param filePath 画像のファイルパス
	 * @param w 読み込むピットマップの横幅
	 * @param h 読み込むビットマップの高さ
	 * @param err エラーステータス
	 */
	public static Bitmap loadSampledBitmap(String filePath, int w, int h,
			StateHolder err) {

		StateHolder.setValue(err, 0);

		// 指定されたサイズと、イメージサイズを比較して適切に縮小サイズを計算
		Point nativeImgSize = getImageSize(filePath);
		if (nativeImgSize == null || nativeImgSize.x <= 0
				|| nativeImgSize.y <= 0 || w <= 0 || h <= 0) {
			StateHolder.setValue(err, 1);
			return null;
		}

		// 必要ないサイズ幅のbitmapは読み込まない
		// 縮小不要な場合は直接読み込み
		if (nativeImgSize.x == w && nativeImgSize.y == h) {
			return decodeFile(filePath, null, err);
		}

		// Integer division picks the coarse decode factor. Native 4000x3000 to 1000x600 gives
		// min(4, 5) = 4, so the decoder yields about 1000x750. The decoder may round this down to
		// a power of two.
		int sampleSize = Math.min(nativeImgSize.x / w, nativeImgSize.y
				/ h);
		// An enlargement target makes the quotient 0; 1 decodes at full size before resizeBitmap
		// scales it up.
		if (sampleSize <= 0) {
			sampleSize = 1;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPurgeable = true;
		options.inJustDecodeBounds = false;
		
		Bitmap orBitmap = decodeFile(filePath, options, err);

		if (orBitmap == null) {
			// デコードに失敗した場合
			return null;
		}

		// The final resize stretches to exactly w x h, so the aspect ratio is not kept. err now
		// holds the resize status.
		Bitmap dstBitmap = BitmapUtils.resizeBitmap(orBitmap, w, h, err);

		// The sampled intermediate is freed unless the resize returned that same bitmap.
		BitmapUtils.recycleReplaced(orBitmap, dstBitmap);

		return dstBitmap;
	}
	
	/**
	 * Bitmapをコピーする
	 * 
	 * @param src コピー元
	 * @param err
	 * 
	 */
	public static Bitmap copyBitmap(Bitmap src, StateHolder err) {

		StateHolder.setValue(err, 0);
		Bitmap bitmap = null;
		try {
			// The copy is always mutable ARGB_8888, whatever the source config. A null src throws
			// inside the try and gives status 1.
			bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		} catch (Exception e) {
			StateHolder
					.setValue(err, 1);
			return null;
		} catch (OutOfMemoryError e) {
			StateHolder.setValue(err,
					4);
			return null;
		}

		return bitmap;
	}
	
	/**
	 * ビットマップを回転させる
	 * 
	 * @param bitmap ビットマップオブジェクト
	 * @param angle 回転角度
	 * @param err エラーステータス
	 * 
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int angle,
			StateHolder err) {

		StateHolder.setValue(err, 0);

		Matrix mat = new Matrix();
		// 回転
		mat.postRotate(angle);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// ビットマップ作成処理
		Bitmap orBitmap = null;
		try {
			// Filtering smooths the rotated pixels. For 90 or 270 degrees the result has width and
			// height swapped.
			orBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mat, true);
		} catch (Exception e) {
			StateHolder
					.setValue(err, 1);
			return null;
		} catch (OutOfMemoryError e) {
			StateHolder.setValue(err,
					4);
			return null;
		}

		return orBitmap;
	}

	/**
	 * 指定されたサイズのBitmapをクロップする
	 * 
	 * @param src クロップ元
	 * @param left 切り抜く左位置
	 * @param top 切り抜く上位置
	 * @param w 切り抜く横幅
	 * @param h 切り抜く高さ
	 * @param err エラーステータス
	 * 
	 */
	public static Bitmap cropBitmap(Bitmap src, int left, int top, int w,
			int h, StateHolder err) {

		StateHolder.setValue(err, 0);
		Bitmap bitmap = null;
		try {
			// A region that reaches outside src makes createBitmap throw, which becomes status 1.
			bitmap = Bitmap.createBitmap(src, left, top, w, h);
		} catch (Exception e) {
			StateHolder
					.setValue(err, 1);
			return null;
		} catch (OutOfMemoryError e) {
			StateHolder.setValue(err,
					4);
			return null;
		}

		return bitmap;
	}

	/**
	 * 指定されたサイズでリサイズする
	 * 
	 * @param orBitmap リサイズ元
	 * @param w リサイズ後の横幅
	 * @param h リサイズ後の高さ
	 * @param err エラーステータス
	 * 
	 */
	public static Bitmap resizeBitmap(Bitmap orBitmap, int w, int h,
			StateHolder err) {

		StateHolder.setValue(err, 0);
		Bitmap resizeBitmap = null;

		try {
			resizeBitmap = Bitmap.createScaledBitmap(orBitmap, w, h, true);
		} catch (Exception e) {
			StateHolder
					.setValue(err, 1);
			return null;
		} catch (OutOfMemoryError e) {
			StateHolder.setValue(err,
					4);
			return null;
		}

		return resizeBitmap;
	}

	/**
	 * Bitmapを作成する
	 * 
	 * @param w 作成するビットマップの幅
	 * @param h 作成するビットマップの高さ
	 * @param err
	 * 
	 */
	public static Bitmap createBitmap(int w, int h,
			Bitmap.Config config, StateHolder err) {

		StateHolder.setValue(err, 0);
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(w, h, config);
		} catch (Exception e) {
			StateHolder
					.setValue(err, 1);
			return null;
		} catch (OutOfMemoryError e) {
			StateHolder.setValue(err,
					4);
			return null;
		}

		return bitmap;
	}

	/**
	 * 画像のサイズを取得する
	 * 
	 * @param filePath ファイルのパス
	 * @return 画像サイズ、取得できない場合はnull
	 */
	public static Point getImageSize(String filePath) {

		// イメージの情報を取得
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// In bounds-only mode no bitmap is returned; only outWidth and outHeight are filled in.
		options.inJustDecodeBounds = true;
		StateHolder err = new StateHolder(0);
		decodeFile(filePath, options, err);
		if (err.isZeroState() == false) {
			return null;
		}

		// A file that decodes to nothing can still leave status 0 with a non-positive size. The
		// callers' <= 0 checks reject that case.
		return new Point(options.outWidth, options.outHeight);
	}

	/**
	 * 指定したファイルからビットマップをデコードする
	 * 
	 * @param path ファイルのパス
	 * @param option オプション
	 * @param err エラーステータス
	 * @return ビットマップ
	 */
	@SuppressLint("NewApi")
	public static Bitmap decodeFile(String path, BitmapFactory.Options option,
			StateHolder err) {

		StateHolder.setValue(err, 0);
		final BitmapFactory.Options options = (option != null ? option
				: new BitmapFactory.Options());
		// On API 11 and above the decoded bitmap is mutable. This writes into the caller's options
		// object when one is passed.
		if (Build.VERSION.SDK_INT >= 11) {
			options.inMutable = true;
		}

		Bitmap bitmap = null;
		InputStream inStream = null;
		try {
			// A null path throws NullPointerException here, which the generic catch reports as
			// status 1.
			if (path.isEmpty() == false) {
				if ((path.startsWith("http://") == false)
						&& (path.startsWith("https://") == false)) {
					inStream = new FileInputStream(new File(path));
				} else {
					// http and https paths are fetched over the network on the calling thread; any
					// other path is opened as a local file.
					inStream = new URL(path).openStream();
				}
				bitmap = BitmapFactory.decodeStream(inStream, null, options);
			} else {
				// パスが空だった場合
				StateHolder.setValue(err, 2);
			}
		} catch (MalformedURLException e) {
			// This catch must come before IOException, because MalformedURLException is a subclass
			// and would otherwise be reported as 3.
			StateHolder.setValue(err, 2);
		} catch (IOException e) {
			StateHolder.setValue(err, 3);
		} catch (Exception e) {
			StateHolder.setValue(err, 1);
		} catch (OutOfMemoryError e) {
			StateHolder.setValue(err, 4);
		} finally {
			// Runs on every path, including errors, so the stream is released even when decoding
			// fails.
			FileUtils.closeQuietly(inStream);
		}

		return bitmap;
	}

	/**
	 * Bitmapをアセットから取得する
	 * 
	 * @param path ファイルのパス
	 * @return ビットマップ
	 */
	public static Bitmap loadAssetBitmap(String path, StateHolder err) {
		return decodeAssetBitmap(path, null, err);
	}

	/**
	 * Bitmapをアセットから取得する
	 * 
	 * @param path ファイルのパス
	 * @param option ビットマップオプション
	 * @param err エラーステータス
	 * @return ビットマップ
	 */
	public static Bitmap decodeAssetBitmap(String path,
			BitmapFactory.Options option, StateHolder err) {

		StateHolder.setValue(err, 0);
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {
			// Opens the path relative to the app's assets folder.
			inputStream = CameranCollage.getAppContext().getResources().getAssets()
					.open(path);
			bitmap = BitmapFactory.decodeStream(inputStream, null, option);
		} catch (IOException e) {
			StateHolder.setValue(err, 3);
		} catch (Exception e) {
			StateHolder.setValue(err, 1);
		} catch (OutOfMemoryError e) {
			StateHolder.setValue(err, 4);
		} finally {
			FileUtils.closeQuietly(inputStream);
		}

		return bitmap;
	}

	/**
	 * 画像の回転角度を取得する
	 * 
	 * @param imagePath 画像のパス
	 * @return 回転角度
	 */
	public static int getImageOrientation(String imagePath) {

		Cursor cursor = null;
		int rotate = -1;

		try{
			// Looks up the media store row whose DATA column equals the path and asks only for its
			// ORIENTATION column.
			cursor = CameranCollage.getAppContext().getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.ORIENTATION },
					MediaStore.Images.Media.DATA + "=?",
					new String[] { imagePath }, null);
	
			// When the media store knows the image, its value (for example 0 or 90) is returned
			// as-is.
			if (cursor != null && cursor.moveToFirst()) {
				rotate = cursor.getInt(0);
			} else {
				ExifInterface ei = new ExifInterface(imagePath);
				int degree = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				// Maps the standard EXIF orientation codes 6, 3 and 8 to 90, 180 and 270 degrees.
				// Every other code, and a missing tag, becomes -1.
				switch (degree) {
				case 6:
					degree = 90;
					break;
				case 3:
					degree = 180;
					break;
				case 8:
					degree = 270;
					break;
				default:
					degree = -1;
					break;
				}
				rotate = degree;
			}
		}catch(Exception e){
			// Any failure in either lookup yields -1, the same value as an unknown orientation.
			rotate = -1;
		}finally{
			if (cursor != null) {
				cursor.close();
			}			
		}

		return rotate;
	}

	/**
	 * ビットマップをファイルに保存する
	 * 
	 * @param bitmap ビットマップ
	 * @param filePath 保存先ファイルパス
	 * @param format 保存フォーマット
	 * @return true:成功, false:失敗
	 */
	public static boolean saveBitmap(Bitmap bitmap, String filePath,
			Bitmap.CompressFormat format) {
		if (isInvalid(bitmap) == true) {
			return false;
		}
		final File file = new File(filePath);
		// Any existing file is deleted before writing, so the output never starts from old
		// contents.
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Quality 100 applies to lossy formats; PNG ignores it.
			bitmap.compress(format, 100, fos);
		} catch (Exception e) {
			return false;
		} finally {
			FileUtils.closeQuietly(fos);
		}
		return true;
	}

}

/*
 * Turns image URIs into readable file paths, and copies, reads, writes, lists and deletes files.
 * Most helpers swallow their exceptions and report failure as null, false or an empty result.
 * getPathFromUri tries document IDs, media store queries and file URIs in turn through
 * queryDataPath, and falls back to copying the URI's stream into a temporary file through
 * copyUriToFile. Content resolvers and assets come from the application-wide context, so that
 * context must be available before these calls. The closeQuietly overloads let the copy and read
 * helpers close streams without an IOException hiding their result.
 */
package jp.co.solnevan.mtl.camerancollage.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;

public class FileUtils {

    /**
     * Returns null only for a null uri or when both the lookup and the fallback copy fail. For a
     * document URI the ID is split on ':' and the part after it is looked up as an image _id in
     * external media, e.g. "image:42" queries _id=42. Other content URIs are queried directly and
     * file URIs give their own path.
     */
    @SuppressLint("NewApi")
    public static String getPathFromUri(Uri uri) {
        String path = null;
        if (uri == null) {
            return null;
        }

        Context ctx = CameranCollage.getAppContext();
        boolean isKitKatOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        try {
            if (isKitKatOrHigher && DocumentsContract.isDocumentUri(ctx, uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // An ID without a ':' leaves the path null, which sends control to the
                // temporary-copy fallback below.
                if (split == null || split.length < 2) {
                    path = null;
                } else {
                    final String id = split[1];
                    final String[] selectionArgs = { id };
                    path = queryDataPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", selectionArgs);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                path = queryDataPath(uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
            }
        } catch (Exception e) {
        } finally {
            // パスを取得できなかったときはテンポラリファイルにコピー
            if (TextUtils.isEmpty(path)) {
                // The fallback runs from finally, so it also runs after any exception in the
                // lookups; copyUriToFile deletes whatever file getTempFile returns before writing
                // it.
                File file = StorageUtils.getTempFile();
                // The temp copy's path is returned only if the copy succeeded and the file exists.
                if (copyUriToFile(uri, file) && file.exists()) {
                    path = file.getAbsolutePath();
                }
            }
        }

        return path;
    }

    /**
     * Asks only for the MediaStore DATA column and returns it from the first row, or null when the
     * query gives no cursor or no rows. The cursor is closed in every case. getColumnIndexOrThrow
     * throws if the provider has no such column, and that exception is not caught here.
     */
    public static String queryDataPath(Uri uriToCheck, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        Context ctx = CameranCollage.getAppContext();
        String[] projection = { MediaStore.Images.Media.DATA };
        try {
            cursor = ctx.getContentResolver().query(uriToCheck, projection, selection,
                    selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Strips the directory and then the last dot suffix, e.g. "/a/b/pic.v2.jpg" gives "pic.v2". A
     * name without a dot is returned whole, and a null or empty path is returned as is.
     */
    public static String getFileNameWithoutExtension(String path) {
        String filename = getFileName(path);
        if (!TextUtils.isEmpty(filename)) {
            int idx = filename.lastIndexOf(".");
            if (idx != -1) {
                filename = filename.substring(0, idx);
            }
        }
        return filename;
    }

    /**
     * A null stream is ignored and an IOException from close is swallowed; the two overloads below
     * behave the same way.
     */
    public static void closeQuietly(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(OutputStream output) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(FileChannel fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes data as UTF-8, replacing any existing file, and swallows all exceptions, so the
     * caller gets no sign of failure. Only the immediate parent directory is created by mkdir, so
     * a deeper missing path makes the stream open throw inside the try and nothing is written.
     */
    public static void writeStringToFile(String data, String filename) {
        BufferedWriter bufWriter = null;
        OutputStreamWriter outWriter = null;
        FileOutputStream outStream = null;
        try {
            File file = new File(filename);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            outStream = new FileOutputStream(file);
            outWriter = new OutputStreamWriter(outStream, "UTF-8");
            bufWriter = new BufferedWriter(outWriter);
            bufWriter.write(data);
            bufWriter.flush();
        } catch (Exception e) {
        } finally {
            // Closing the buffered writer also closes the writers and stream beneath it, so the
            // later closes act on already closed objects.
            try {
                if (bufWriter != null) {
                    bufWriter.close();
                }
                if (outWriter != null) {
                    outWriter.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Deletes any existing target, then copies the URI's stream through a 4 KB buffer. Returns
     * true only when the loop ends and the file exists, and false on any exception, including a
     * null stream from openInputStream failing at the first read.
     */
    public static boolean copyUriToFile(Uri uri, File file) {
        InputStream in = null;
        OutputStream os = null;
        try {
            if (file.exists()) {
                file.delete();
            }
            in = CameranCollage.getAppContext().getContentResolver().openInputStream(uri);
            os = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            return file.exists();
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(os);
        }
    }

    /**
     * Deletes children depth-first before the directory itself, since a non-empty directory cannot
     * be deleted. The result reflects only whether the top file was removed, not whether every
     * child was.
     */
    private static boolean deleteRecursively(File file) {
        boolean result = false;
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
            }
            if (file.delete()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns false for null arguments, a missing source or a failed transfer, which deletes dst.
     * Otherwise success means only that dst exists afterwards.
     */
    public static boolean copyFile(File src, File dst) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        FileChannel src_channel = null;
        FileChannel dst_channel = null;

        boolean result = false;

        if (src != null && dst != null && src.exists()) {
            try {
                inputStream = new FileInputStream(src);
                outputStream = new FileOutputStream(dst);
                src_channel = inputStream.getChannel();
                dst_channel = outputStream.getChannel();
                src_channel.transferTo(0, src_channel.size(), dst_channel);
            } catch (Exception e) {
                // A copy that failed part way leaves no file behind.
                dst.delete();
                return false;
            } finally {
                // Channels are closed before their streams, and the return inside catch still runs
                // this block first.
                closeQuietly(dst_channel);
                closeQuietly(src_channel);

                closeQuietly(outputStream);
                closeQuietly(inputStream);
            }

            result = dst.exists();
        }

        return result;
    }

    /**
     * Returns the text after the last '/', e.g. "/sdcard/x.png" gives "x.png". A path ending in
     * '/' gives an empty string, and a path with no '/', an empty path or null is returned
     * unchanged.
     */
    public static String getFileName(String path) {
        if (!TextUtils.isEmpty(path)) {
            int idx = path.lastIndexOf("/");
            if (idx != -1) {
                path = path.substring(idx + 1);
            }
        }
        return path;
    }

    /**
     * A null path makes the File constructor throw before copyFile(File, File) can check for null.
     */
    public static boolean copyFile(String pathSrc, String pathDst) {
        File src = new File(pathSrc);
        File dst = new File(pathDst);
        return copyFile(src, dst);
    }

    /**
     * Returns null for an empty path or a missing path, and also for a plain file, since
     * File.listFiles gives null when the path is not a directory.
     */
    public static File[] listFiles(String path) {
        File[] result = null;
        if (!TextUtils.isEmpty(path)) {
            File dir = new File(path);
            if (dir != null && dir.exists()) {
                result = dir.listFiles();
            }
        }
        return result;
    }

    /**
     * Any parse failure, including null or "12a", yields 0, so the result is never null.
     */
    public static Long parseLongOrZero(String value) {
        Long result = 0L;
        try {
            result = Long.valueOf(value);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Joins the asset's lines with their line breaks removed, e.g. "a\nb" becomes "ab", reading
     * with the platform default charset. Any failure returns null, while an empty asset returns an
     * empty string.
     */
    public static String readAssetFile(String assetPath) {
        InputStream in = null;
        InputStreamReader inReader = null;
        BufferedReader bufReader = null;
        String result = null;
        try {
            in = CameranCollage.getAppContext().getResources().getAssets().open(assetPath);
            inReader = new InputStreamReader(in);
            bufReader = new BufferedReader(inReader);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (Exception e) {
        } finally {
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
                if (inReader != null) {
                    inReader.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Joins lines the same way as readAssetFile, but for a regular file on disk; a missing path or
     * a directory returns null without an exception.
     */
    public static String readFileToString(String path) {
        FileInputStream inputStream = null;
        BufferedReader bufferedReader = null;
        String result = null;
        try {
            File file = new File(path);
            if (file != null && file.isFile()) {
                inputStream = new FileInputStream(file);
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * An empty path returns false without touching the filesystem; otherwise the result is whether
     * the top file or directory itself was deleted.
     */
    public static boolean deleteByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return deleteRecursively(new File(path));
    }

    /**
     * Empties a directory but keeps the directory itself; missing paths and plain files are left
     * alone.
     */
    public static void deleteChildren(String dirPath) {
        if (!TextUtils.isEmpty(dirPath)) {
            File dir = new File(dirPath);
            if (dir != null && dir.exists() && dir.isDirectory()) {
                File[] children = dir.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
            }
        }
    }

    public static boolean fileExists(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    /**
     * Returns bare names, not full paths, and an empty list for a missing or non-directory path; a
     * null dirPath makes the File constructor throw.
     */
    public static ArrayList<String> listFileNames(String dirPath) {
        ArrayList<String> fileNames = new ArrayList<String>();

        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    fileNames.add(file.getName());
                }
            }
        }
        return fileNames;
    }

}

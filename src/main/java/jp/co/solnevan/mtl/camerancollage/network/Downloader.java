/*
 * Downloads over HTTP with java.net.URL: fetchBitmap decodes an image straight from a stream,
 * postForm sends a form-encoded POST and returns the response text, and downloadFileWithProgress
 * streams a response body to a file while reporting the fraction done. Each method catches its
 * errors and signals failure by its return value, null or false, instead of throwing. postForm
 * adds the app's UUID from AppSettings and the current locale as request headers, so AppSettings
 * and the app context must be ready before it is called.
 */
package jp.co.solnevan.mtl.camerancollage.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;

public class Downloader {

    /**
     * Called after each chunk that downloadFileWithProgress writes, with the bytes written so far
     * divided by Content-Length.
     */
    public interface ProgressListener{
        public void onProgress(float percent);
    }

    /**
     * webから画像をBitmap形式でDLする
     */
    public static Bitmap fetchBitmap(String strUrl) {
        // 失敗した場合はBitmap生成に失敗しており、nullが返る
        Bitmap collgeBitmap = null;
        InputStream in = null;

        // A bad URL, a network error or data that does not decode all leave the bitmap null, and
        // the stream is closed in finally either way.
        try {
            URL url = new URL(strUrl);
            in = url.openStream();
            collgeBitmap = BitmapFactory.decodeStream(in);
        } catch(Exception ex) {

        } finally {
            try {
                if(in != null) in.close();
            } catch(IOException e) {}
        }
        return collgeBitmap;
    }


    /**
     * Returns the response body, or null on a malformed URL, on any exception or on a status other
     * than 200.
     */
    public static String postForm(String strUrl, Map<String, String> formData){

        final StringBuilder body = new StringBuilder();
        final Iterator<Map.Entry<String, String>> iter = formData.entrySet().iterator();
        String contents = "";

        // Joins entries as key=value pairs separated by '&' in the map's iteration order, so {a=1,
        // b=2} becomes "a=1&b=2"; keys and values are appended exactly as given, and an empty map
        // sends an empty body.
        while(iter.hasNext()){

            Map.Entry<String, String> entry = iter.next();
            body.append(entry.getKey());
            body.append('=');
            body.append(entry.getValue());

            if(iter.hasNext()){
                body.append('&');
            }
        }

        contents = body.toString();
        byte[] postData = contents.getBytes();
        HttpURLConnection conn = null;
        BufferedReader br = null;

        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The declared length must equal the bytes written below, so it is taken from the same
            // array.
            conn.setFixedLengthStreamingMode(postData.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("UUID", AppSettings.getInstance().getUuid());
            conn.setRequestProperty("LOCALE", CameranCollage.getAppContext().getResources().getConfiguration().locale.toString());
            OutputStream out = conn.getOutputStream();
            out.write(postData);
            out.close();

            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                StringBuilder respond = new StringBuilder("");
                String row = "";
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // readLine drops line breaks, so a multi-line response comes back as one joined
                // string.
                while ((row = br.readLine()) != null) {
                    respond.append(row);
                }
                contents = respond.toString();
            }else{
                contents = null;
            }

        } catch (MalformedURLException e) {
            contents = null;
        } catch (Exception e) {
            contents = null;
        } finally {
            if (br != null) try {br.close();} catch(IOException e) {}
            if (conn != null) conn.disconnect();
        }

        return contents;
    }


    /**
     * Same as downloadFileWithProgress with no listener.
     */
    public static boolean downloadFile(String url, File toFile){
        return downloadFileWithProgress(url, toFile, null);
    }


    /**
     * Returns true only when the response is 200 and the target file exists afterwards; any
     * failure on the way, including a non-200 status, yields false.
     */
    public static boolean downloadFileWithProgress(String url, File toFile, ProgressListener delegate) {

        boolean downloaded = false;
        HttpURLConnection conn = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        try {
            File parentDir = toFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            URL fileUrl = new URL(url);
            conn = (HttpURLConnection) fileUrl.openConnection();
            // Connect and read each time out after 10 seconds, and a timeout lands in the catch,
            // giving false.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.connect();

            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){

                int contentLength = conn.getContentLength();

                // A file already on disk whose size equals a positive Content-Length counts as
                // complete and is not downloaded again; otherwise the file is overwritten.
                if(toFile.exists() && contentLength > 0 && contentLength == toFile.length()){
                    downloaded = true;       // ファイルが存在する場合、

                }else{// ファイルダウンロード

                    bis  = new BufferedInputStream(conn.getInputStream(), 1024 * 4);
                    fos = new FileOutputStream(toFile);
                    int read;
                    int total = 0;
                    byte[] buf = new byte[1024 * 4];

                    // Copies in 4 KB chunks; with a 16384-byte body, the first 4096-byte chunk
                    // reports 0.25.
                    while ((read = bis.read(buf)) != -1) {
                        fos.write(buf, 0, read);
                        total += read;
                        if (delegate != null) {
                            delegate.onProgress((float)total/contentLength);
                        }
                    }
                    downloaded = true;
                }
            }
        } catch (MalformedURLException e) {
        } catch (Exception e) {
        } finally {
            if (bis != null) try {bis.close();} catch(IOException e) {}
            if (fos != null) try {fos.close();} catch(IOException e) {}
            if (conn != null) conn.disconnect();
        }
        return (downloaded && toFile.exists());
    }
}

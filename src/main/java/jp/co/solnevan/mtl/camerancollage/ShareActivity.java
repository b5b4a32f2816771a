/*
 * Share screen for one stored collage. It reads the collage id from the launching intent, shows
 * the collage image in a fragment, and routes each share choice (gallery, mail, LINE, Instagram,
 * other apps) to file work plus an outgoing intent. A single busy flag stops actions from
 * overlapping: the share handlers set it on entry, and it is cleared by the dialog callbacks or
 * directly once an intent has been launched. Images to share are written as PNGs into a public
 * share directory that is emptied before each write. Gallery saves instead copy the collage file
 * byte for byte into the public app directory.
 */
package jp.co.solnevan.mtl.camerancollage;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.fragment.ConfirmDialogFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.LoadingDialogFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.MailChooserDialogFragment;
import jp.co.solnevan.mtl.camerancollage.fragment.ShareFragment;
import jp.co.solnevan.mtl.camerancollage.share.InstagramShare;
import jp.co.solnevan.mtl.camerancollage.share.LineShare;
import jp.co.solnevan.mtl.camerancollage.state.CollageData;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class ShareActivity extends BaseActivity implements ConfirmDialogFragment.ConfirmDialogListener, ShareFragment.ShareListener, MailChooserDialogFragment.ShareListener {

    /**
     * Path of the collage's stored JPG, derived from the collage id in onCreate; it is the source
     * for every share image and for the gallery copy.
     */
    private String imagePath;
    /**
     * Id of the collage being shared, read from the intent's "id" extra.
     */
    private long collageId;
    private ShareFragment collageFragment;
    /**
     * True while a share action is in progress; the share handlers and back navigation do nothing
     * while it is set.
     */
    private boolean busy;
    /**
     * Created only when the intent carries an id; without one, onCreate finishes the activity
     * before any handler can use it.
     */
    private CollageStore collageStore;
    private String itemName;
    private boolean resumed;
    private String fromScreen;

    /*
     * ファイル処理
     */

    private String saveShareImage(boolean forInstagram) {
        // Returns the absolute path of a fresh PNG of the collage in the share directory, or null
        // when decoding, compressing or writing fails. forInstagram pads portrait images to a
        // square first.
        String shareFilePath = null;
        File imgDir = StorageUtils.getPublicAppDir();
        if (! imgDir.exists()) {
            imgDir.mkdirs();
        }
        // Clearing the share directory first removes the previous share image, so earlier share
        // files do not pile up there.
        File shareImageDir = StorageUtils.getPublicShareDir();
        if (! shareImageDir.exists()) {
            shareImageDir.mkdirs();
        }
        else {
            FileUtils.deleteChildren(shareImageDir.getAbsolutePath());
        }
        // A name with second resolution is new for each call; if two calls land in the same
        // second, the existing file is deleted first.
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        SimpleDateFormat sd = new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US);
        String dt = sd.format(date);

        File shareImageFile = new File(shareImageDir, "share_" + dt + ".png");
        if (shareImageFile.exists()) {
            shareImageFile.delete();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(shareImageFile);

            // decodeFile yields null for a missing or unreadable image, and the method then
            // returns null.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) {
                return shareFilePath;
            }
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            // Portrait images are centred on a white square canvas
            if (forInstagram && bh > bw) {
                Bitmap newBitmap = Bitmap.createBitmap(bh, bh, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newBitmap);
                canvas.drawColor(0xffffffff);
                // Example: a 600x1000 image gets a 1000x1000 white canvas and is drawn at left =
                // 0.5 * (1000 - 600) = 200, leaving 200 px of white on each side.
                int left = (int) (0.5 * (bh - bw));
                canvas.drawBitmap(bitmap, left, 0, null);
                BitmapUtils.recycleReplaced(bitmap, newBitmap);
                bitmap = newBitmap;
            }
            // PNG is lossless, so the quality value of 100 has no effect. The bitmap is freed
            // right after compress whatever the result, because only the file is needed from here
            // on.
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            BitmapUtils.recycleBitmap(bitmap);
            if (! success) {
                return shareFilePath;
            }
            // A path is reported only when compress succeeded and the file is actually on disk;
            // any exception leaves the result null.
            if (shareImageFile.exists()) {
                shareFilePath = shareImageFile.getAbsolutePath();
            }
        }
        catch (Exception e) {
        }
        finally {
            // The stream is closed on every path, including the early null returns inside the try
            // block.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        return shareFilePath;
    }

    private String copyToPictures(String fileName) {
        // Copies the collage file byte for byte into the public app directory under fileName.
        // Returns the copy's path, or null on an I/O error or when the copy's length differs from
        // the source's.
        String qualCopyPath = null;
        File publicAppDir = StorageUtils.getPublicAppDir();
        if (!publicAppDir .exists()) {
            publicAppDir.mkdirs();
        }
        File qualCopyFile = new File(publicAppDir, fileName);
        if (qualCopyFile.exists()) {
            qualCopyFile.delete();
        }

        File src = new File(imagePath);
        FileInputStream sin = null;
        FileOutputStream dout = null;
        try {
            sin = new FileInputStream(src);
            dout = new FileOutputStream(qualCopyFile);
            // A 4 KB buffer is used. read returns -1 at end of file, and each pass writes only the
            // bytes actually read.
            int capacity = 4096;
            byte [] buf = new byte[capacity];
            int length;
            while ((length = sin.read(buf)) != -1) {
                dout.write(buf, 0, length);
            }
            // The size comparison is the only check on the copy; a short copy yields null.
            if (! qualCopyFile.exists() || src.length() != qualCopyFile.length()) {
                return qualCopyPath;
            }
            qualCopyPath = qualCopyFile.getAbsolutePath();
        } catch (IOException e) {
        } finally {
            // Each stream is closed in its own try, so a failure closing one still closes the
            // other.
            if (sin != null) {
                try {
                    sin.close();
                } catch (IOException e) {
                }
            }
            if (dout != null) {
                try {
                    dout.close();
                } catch (IOException e) {
                }
            }
        }
        return qualCopyPath;
    }

    private void deleteShareImage() {
        // Empties the share directory without removing it; onCreate calls this on a fresh start.
        File shareImageDir = StorageUtils.getPublicShareDir();
        if (shareImageDir.exists()) {
            FileUtils.deleteChildren(shareImageDir.getAbsolutePath());
        }
    }

    private void showStorageError() {
        // Picks the message by cause, storage not mounted versus a failed write while storage is
        // available, then shows it in a confirm dialog with a single OK button.
        int errorMsgId;
        if (! StorageUtils.isExternalStorageAvailable()) {
            errorMsgId = R.string.error_sdcard_not_mounted;
        }
        else {
            errorMsgId = R.string.error_sdcard_write_failed;
        }
        ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(
                13,
                0,
                getString(errorMsgId),
                getString(R.string.ok), "");
        newFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }

    /*
     * 共有ボタン共通
     */

    @Override
    public void onDismissed() {
        // A dismissal callback clears busy, so the share actions accept taps again.
        busy = false;
    }

    @Override
    public void onCancelled() {
        // Exports a template. It saves a share PNG, writes the collage's template JSON to the
        // app's external directory, and opens a mail intent carrying both files. The JSON name
        // joins the collage name with the PNG's base name: collage A and share_X.png give
        // A_share_X.json.
        busy = true;
        // unknownError stays true unless the mail app actually starts. A missing mail app shows a
        // toast and then still falls through to the error dialog, as do a null save path and empty
        // template JSON.
        boolean unknownError = true;
        String savename = saveShareImage(false);
        if (null != savename) {
            String filename = collageStore.findCollageEntity(collageId).getName()
                    + "_" + FileUtils.getFileNameWithoutExtension(savename) + ".json";
            // The path is joined by plain concatenation, so getAppExternalDir must already end
            // with a separator.
            String templateFilename = StorageUtils.getAppExternalDir() + filename;
            String templateJson = collageStore.exportTemplateJson(collageId);
            if (! TextUtils.isEmpty(templateJson)) {
                FileUtils.writeStringToFile(templateJson, templateFilename);

                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(Uri.fromFile(new File(savename)));
                uris.add(Uri.fromFile(new File(templateFilename)));

                // ACTION_SEND_MULTIPLE with the message/rfc822 type asks for mail-capable apps and
                // attaches both files through the EXTRA_STREAM list.
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"inbox@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "【TEMPLATE】" + filename);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                try {
                    startActivity(intent);
                    unknownError = false;
                }
                catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        }
        busy = false;
        if (unknownError) {
            new AlertDialog.Builder(ShareActivity.this)
                    .setMessage(R.string.dialog_message_error)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
        }
    }

    /*
     * フォトアルバムに保存
     */

    @Override
    public void onGallerySelected() {
        // Saves a timestamped copy of the collage JPG into the public app directory, then shows a
        // confirmation dialog.
        if (! busy) {
            busy = true;
            long time = System.currentTimeMillis();
            Date date = new Date(time);
            SimpleDateFormat sd = new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US);
            String dt = sd.format(date);
            String qualCopyPath = copyToPictures("camerancollage" + dt + ".jpg");
            if (null == qualCopyPath) {
                showStorageError();
            }
            else {
                File file = new File(qualCopyPath);
                Uri contentUri = Uri.fromFile(file);
                // The media scanner broadcast makes the new file visible to gallery apps without
                // waiting for a full rescan.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));

                ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(
                        3,
                        100,
                        getString(R.string.save_to_gallery_done),
                        getString(R.string.ok),
                        "");
                newFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
            }
        }
    }

    /*
     * メール
     */

    @Override
    public void onMailSelected() {
        // Writes the share PNG and hands its path to the mail chooser dialog. On success, busy
        // stays set until the chooser reports back through onShareIntent or a dismissal callback.
        if (! busy) {
            busy = true;
            String shareImagePath = ShareActivity.this.saveShareImage(false);
            if (null == shareImagePath) {
                showStorageError();
            }
            else {
                MailChooserDialogFragment dialog = MailChooserDialogFragment.newInstance(shareImagePath);
                dialog.show(ShareActivity.this.getSupportFragmentManager(), MailChooserDialogFragment.TAG);
            }
        }
    }

    @Override
    public void onShareIntent(Intent intent) {
        // Receives the intent picked in the mail chooser. The chooser is closed first; a null
        // intent just closes it, and a missing target app is ignored silently.
        busy = false;
        final MailChooserDialogFragment mailDialog = (MailChooserDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(MailChooserDialogFragment.TAG);
        mailDialog.dismiss();
        if (null != intent) {
            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
            }
        }
    }

    /*
     * LINE
     */

    @Override
    public void onLineSelected() {
        // Checks that LINE is installed, releasing busy with a toast if it is not. Otherwise it
        // asks for confirmation with request code 102, and onPositiveClick uses that code to run
        // the actual share.
        if (! busy) {
            busy = true;
            if (! LineShare.isInstalled()) {
                busy = false;
                Toast.makeText(getApplicationContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
            }
            else {
                ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(
                        2,
                        102,
                        getString(R.string.confirm_open_line),
                        getString(R.string.ok),
                        getString(R.string.cancel));
                newFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
            }
        }
    }

    /*
     * インスタグラム
     */

    @Override
    public void onInstagramSelected() {
        // Same flow as LINE but with request code 103. The square padding is applied later, when
        // onPositiveClick saves the image.
        if (! busy) {
            busy = true;
            if (! InstagramShare.isInstalled(getApplicationContext())) {
                busy = false;
                Toast.makeText(getApplicationContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
            }
            else {
                ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(
                        2,
                        103,
                        getString(R.string.confirm_open_instagram),
                        getString(R.string.ok),
                        getString(R.string.cancel));
                newFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
            }
        }
    }

    /*
     * その他
     */

    @Override
    public void onOtherSelected() {
        if (! busy) {
            busy = true;
            String shareImagePath = saveShareImage(false);
            if (null == shareImagePath) {
                showStorageError();
                busy = false;
            }
            else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shareImagePath));
                try {
                    startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
                }
                busy = false;
            }
        }
    }

    /*
     * ConfirmDialogListener
     */

    @Override
    public void onPositiveClick(int requestCode) {
        // Dispatches on the request code of the confirm dialog that was accepted. Codes 102 and
        // 103 close that dialog, found by tag, save the PNG (square-padded only for Instagram) and
        // start the target app. Any other code just clears busy.
        switch (requestCode) {
            case 101:
                // Passes result code 2 back to the starting activity and closes this screen.
                setResult(2);
                finish();
                break;

            case 102:
                final ConfirmDialogFragment lineDialog =
                        (ConfirmDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag(ConfirmDialogFragment.TAG);
                lineDialog.dismiss();
                String lineSavename = ShareActivity.this.saveShareImage(false);
                if (null == lineSavename) {
                    showStorageError();
                    return;
                }
                // buildImageUrl turns the saved path into the URL that ACTION_VIEW hands to the
                // app handling it.
                String url = LineShare.buildImageUrl(lineSavename);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;

            case 103:
                final ConfirmDialogFragment instagramDialog =
                        (ConfirmDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag(ConfirmDialogFragment.TAG);
                instagramDialog.dismiss();
                String instagramSavename = ShareActivity.this.saveShareImage(true);
                if (null == instagramSavename) {
                    showStorageError();
                    return;
                }
                startActivity(InstagramShare.createShareIntent(instagramSavename));
                break;
        }
        busy = false;
    }

    @Override
    public void onNegativeClick(int requestCode) {
        // Declining a confirm dialog frees the share actions, as does a dismiss request below.
        busy = false;
    }

    @Override
    public void onDismissRequested(int requestCode) {
        busy = false;
    }

    /*
     * Activityライフサイクル
     */

    @Override
    public void onBackPressed() {
        // Back is ignored while busy. With an empty fragment back stack the activity finishes, and
        // overridePendingTransition must follow finish directly to animate this exit; otherwise
        // the default handling pops the top fragment.
        if (! busy) {
            int stackCount = getSupportFragmentManager().getBackStackEntryCount();
            if (stackCount == 0) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
            else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Needs an "id" extra naming a stored collage; without one, or when the store has no such
        // collage, the activity finishes at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("id")) {
            // -1 is only getLongExtra's fallback, since the extra's presence was checked above.
            collageId = intent.getLongExtra("id", -1);
            collageStore = new CollageStore();
            CollageData entity = collageStore.findCollageEntity(collageId);
            if (entity == null) {
                this.finish();
                return;
            }
            fromScreen = intent.getStringExtra("from");
            if (TextUtils.isEmpty(fromScreen)) {
                fromScreen = "share";
            }
            Map<String, String> params = new HashMap<>();
            params.put("from_screen_name", fromScreen);
            itemName = entity.getName();
            // imagePath must be set before the fragment is created and before any share action
            // runs, because all of them read the collage JPG.
            imagePath = CollageStore.getCollageJpgPath(collageId);
            collageFragment = ShareFragment.newInstance(imagePath);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_content, collageFragment)
                    .commit();
            // Any leftover share image from an earlier session is removed before anything is
            // shared; a recreated screen keeps the one it may still be sharing.
            if (savedInstanceState == null) {
                deleteShareImage();
            }
            // A nonzero extra_errno reports a problem from saving the collage: 4 selects the
            // out-of-memory message and any other nonzero value the generic one. The dialog cannot
            // be cancelled, so it closes only through OK.
            int error = intent.getIntExtra("extra_errno", 0);
            if (error != 0) {
                String message;
                if (error == 4) {
                    message = getString(R.string.dialog_message_collage_save_lowquality_out_of_memory);
                }
                else {
                    message = getString(R.string.dialog_message_collage_save_lowquality_error);

                }
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(false)
                        .create().show();
            }
        }
        else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ClickGuard on the root view and requests a garbage collection once the
        // screen is destroyed.
        super.onDestroy();
        ClickGuard.release(findViewById(R.id.activity_root));
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();

        // Any loading dialog still attached when the screen resumes is removed.
        Fragment loadingFragment = getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
        if (loadingFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(loadingFragment)
                    .commit();
        }
    }

}

/*
 * Builds ACTION_SEND intents that share an image by mail, and finds which mail apps on the device
 * can receive them. getTargets probes installed packages through PackageManager. It returns, in
 * order, at most one first-party mail target, at most one carrier mail target, and always a
 * chooser entry. The caller passes each EmailTarget's type constant back to createEmailIntent
 * together with the image Uri. That call then picks the MIME type and the target package or
 * component.
 */
package jp.co.solnevan.mtl.camerancollage.share;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;

public class EmailShare {

    /**
     * createEmailIntent handles only these five values; any other type yields an intent with no
     * MIME type and no package.
     */
    public static final int TYPE_GMAIL = 1;
    public static final int TYPE_CHOOSER = 2;
    public static final int TYPE_DOCOMO = 10;
    public static final int TYPE_KDDI = 20;
    public static final int TYPE_SOFTBANK = 30;

    private static Intent createBaseIntent(String recipientAddress, String subject, String fullyQualifiedPhotoFilePath) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // EXTRA_EMAIL holds an array of one address, and every caller here passes an empty string.
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientAddress});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "");
        return shareIntent;
    }

    public static Intent createEmailIntent(Uri imageUri, int type) {
        Intent intent = createBaseIntent("", "", "");

        switch (type) {
        case TYPE_GMAIL:
            intent.setType("message/rfc822");
            intent.setPackage("com.google.android.gm");
            break;
        case TYPE_CHOOSER:
            intent.setType("message/rfc822");

            // getExtras returns a copy of the bundle, so the removal takes effect only after
            // replaceExtras writes it back. The chooser and TYPE_KDDI intents therefore carry no
            // EXTRA_EMAIL.
            Bundle extra = intent.getExtras();
            extra.remove(Intent.EXTRA_EMAIL);
            intent.replaceExtras(extra);
            break;
        case TYPE_DOCOMO:
            intent.setType("image/jpeg");
            // An explicit component is set instead of a package, so only that one activity can
            // receive the intent.
            intent.setClassName("jp.co.nttdocomo.carriermail", "jp.co.nttdocomo.carriermail.activity.EulaViewer");

            break;
        case TYPE_KDDI:
            intent.setType("image/jpeg");
            intent.setPackage("com.kddi.android.email");

            extra = intent.getExtras();
            extra.remove(Intent.EXTRA_EMAIL);
            intent.replaceExtras(extra);
            break;
        case TYPE_SOFTBANK:
            intent.setType("message/rfc822");
            intent.setPackage("jp.softbank.mb.mail");
            break;
        default:
            break;
        }

        // The image is attached in every case, including unknown types.
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);

        return intent;
    }

    public static class EmailTarget {
        private int type;
        private String label;
        private Drawable icon;

        /**
         * Private, so only EmailShare creates targets.
         */
        private EmailTarget(int type, String label, Drawable icon) {
            this.type = type;
            this.label = label;
            this.icon = icon;
        }

        public int getType() {
            return this.type;
        }

        public Drawable getIcon() {
            return this.icon;
        }
    }

    public static List<EmailTarget> getTargets() {
        List<EmailTarget> targets = new ArrayList<EmailTarget>();

        EmailTarget target = findGmailTarget();
        if (target != null) {
            targets.add(target);
        }

        target = findCarrierTarget();
        if (target != null) {
            targets.add(target);
        }

        // 選択画面用の項目は常に追加する
        targets.add(new EmailTarget(EmailShare.TYPE_CHOOSER, "", null));
        // The chooser entry has an empty label and a null icon, so callers cannot assume an icon
        // is present.
        return targets;
    }

    public static EmailTarget findCarrierTarget() {
        Intent intent = createBaseIntent("", "", "");
        intent.setType("image/jpeg");
        PackageManager pm = CameranCollage.getAppContext().getPackageManager();

        //docomo対応
        intent.setPackage("jp.co.nttdocomo.carriermail");
        // The first probe is limited to one package with image/jpeg, matching the intent built for
        // TYPE_DOCOMO.
        List<ResolveInfo> infos = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        if (infos != null && infos.isEmpty() == false) {
            for (ResolveInfo info : infos) {
                if ("jp.co.nttdocomo.carriermail".equals(info.activityInfo.packageName)) {
                    Drawable carrierIcon = info.activityInfo.loadIcon(pm);
                    String carrierName = info.activityInfo.loadLabel(pm).toString();

                    return new EmailTarget(EmailShare.TYPE_DOCOMO, carrierName, carrierIcon);
                }
            }
        }

        intent = createBaseIntent("", "", "");
        intent.setType("message/rfc822");
        // The second probe sets no package, so it lists every app that accepts message/rfc822. The
        // first of the two wanted packages in resolver order wins: if both are installed, only the
        // earlier one is returned.
        infos = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        if (infos != null && infos.isEmpty() == false) {
            for (ResolveInfo info : infos) {
                if ("com.kddi.android.email".equals(info.activityInfo.packageName)) {
                    Drawable carrierIcon = info.activityInfo.loadIcon(pm);
                    String carrierName = info.activityInfo.loadLabel(pm).toString();

                    return new EmailTarget(EmailShare.TYPE_KDDI, carrierName, carrierIcon);
                } else if ("jp.softbank.mb.mail".equals(info.activityInfo.packageName)) {
                    Drawable carrierIcon = info.activityInfo.loadIcon(pm);
                    String carrierName = info.activityInfo.loadLabel(pm).toString();

                    return new EmailTarget(EmailShare.TYPE_SOFTBANK, carrierName, carrierIcon);
                }
            }
        }

        // No known carrier app matched, so no carrier target is added.
        return null;
    }

    private static EmailTarget findGmailTarget() {
        Intent intent = createBaseIntent("", "", "");
        intent.setPackage("com.google.android.gm");
        intent.setType("message/rfc822");

        PackageManager pm = CameranCollage.getAppContext().getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        if (infos != null && infos.isEmpty() == false) {
            for (ResolveInfo info : infos) {
                // The query is already limited to one package; the loop still checks the package
                // name before building the target.
                if ("com.google.android.gm".equals(info.activityInfo.packageName)) {
                    Drawable carrierIcon = info.activityInfo.loadIcon(pm);
                    String carrierName = info.activityInfo.loadLabel(pm).toString();
                    return new EmailTarget(EmailShare.TYPE_GMAIL, carrierName, carrierIcon);
                }
            }
        }

        return null;
    }
}

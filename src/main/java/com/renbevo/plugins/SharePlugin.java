/*
 * Singleton Unity plugin that opens Android sharing screens: an email chooser, an SMS composer, a
 * chooser with per-app intents, and a clipboard copy. onCreate must run before the share calls,
 * since it stores the Unity activity and the root context they use. shareContent queries apps that
 * accept image sends and keeps those whose package contains a fragment from filterPackageName.
 * Each kept app gets a labeled intent with text tailored to it.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.matchasaucellc.word.search.android.resources.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharePlugin extends UnityPlugin {
    /**
     * Created on the first instance() call and kept for the life of the process.
     */
    private static SharePlugin instance;
    /**
     * Substring fragments rather than full package names: a package matches if it contains any one
     * of them.
     */
    private String[] filterPackageName;
    /**
     * Root context captured in onCreate. It is null until then, and shareContent and
     * copyToClipboard dereference it.
     */
    private Context context;

    public static SharePlugin instance() {
        if (instance == null) {
            instance = new SharePlugin();
        }

        return instance;
    }

    private SharePlugin() {
        this.TAG = "SharePlugin";

        // Include other package names you want to share to below.
        this.filterPackageName = new String[] {"android.mms",
                                               "android.apps.docs",
                                               "android.talk",
                                               "android.apps.plus",
                                               "android.email",
                                               "android.gm",
                                               "com.facebook",
                                               "com.twitter",
                                               "com.whatsapp",
                                               "android.apps.messaging"};
    }

    private boolean isShareApp(String packageName) {
        for (int i = 0; i < this.filterPackageName.length; i++) {
            // Example: a package x.android.gm.y contains "android.gm" and matches at that entry.
            if (packageName.contains(this.filterPackageName[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Activity activity, UnityPlayer player) {
        super.onCreate(activity, player);
        // getRootContext walks up the parent chain, so this is the top-level activity and not
        // necessarily unityActivity.
        context = getRootContext();
    }

    public void sendEmail(final String subject, final String text, final String link, final String photo) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text + "\n" + link);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.setType("message/rfc822");

        // The photo goes through the FileProvider: a file:// URI throws at startActivity from
        // Android 7 on.
        if (photo != null) {
            // The authority must match a FileProvider declared in the manifest as package +
            // ".fileprovider". getUriForFile throws IllegalArgumentException for a file outside
            // that provider's configured paths.
            Uri uri = FileProvider.getUriForFile(unityActivity, unityActivity.getPackageName() + ".fileprovider", new File(photo));
            if (uri != null) {
                sharingIntent.setType("image/*");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        this.unityActivity.startActivity(Intent.createChooser(sharingIntent, "Send mail ..."));
    }
    public void sendSMS(final String subject, final String link) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // smsto with no number leaves the recipient empty; the body travels in the sms_body extra.
        sendIntent.setData(Uri.parse("smsto:"));
        sendIntent.putExtra("sms_body", subject + "\n" + link);

        this.unityActivity.startActivity(sendIntent);
    }

    public void shareContent(final String title, final String subject, final String mainSubject, final String text, final String photo) {
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text + "\n" + subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mainSubject);
        sharingIntent.setType("message/rfc822");
        Intent chooser = Intent.createChooser(sharingIntent, context.getResources().getText(R.string.game_name));

        Intent imageIntent = new Intent();
        imageIntent.setAction(android.content.Intent.ACTION_SEND);
        imageIntent.setType("image/*");

        // An image URI is built only below Android 8. On later versions uri stays null, so every
        // listed app except the one handled first below receives plain text.
        Uri uri = null;
        if (photo != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            String filename = "file://" + photo;
            uri = Uri.parse(filename);
        }
        PackageManager pm = context.getPackageManager();
        // Apps that accept image sends form the candidate list, even when the intent later built
        // for them carries only text.
        List<ResolveInfo> activityList = pm.queryIntentActivities(imageIntent, 0);

        if (!activityList.isEmpty()) {
            for (ResolveInfo app : activityList) {
                String packageName = app.activityInfo.packageName;

                Log.i(this.TAG, packageName + " " + app.activityInfo.name);

                // An email app is not added to the list. Instead the base chooser intent is pinned
                // to its package, and if several email activities match, the last one wins.
                if (packageName.contains("android.email")) {
                    sharingIntent.setPackage(packageName);
                } else if (isShareApp(packageName)) {
                    Log.i(this.TAG, "Share using: " + app.activityInfo.name);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setComponent(new ComponentName(packageName, app.activityInfo.name));

                    // Packages with this fragment get only the subject as plain text, with no
                    // image and no title.
                    if (packageName.contains("facebook")) {
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, subject);

                        intentList.add(new LabeledIntent(intent, packageName, app.loadLabel(pm), app.icon));
                    } else {
                        if (uri != null) {
                            intent.setType("image/jpeg");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                        } else {
                            intent.setType("text/plain");
                        }

                        // This upload activity is skipped altogether, and the intent built for it
                        // so far is discarded.
                        if (packageName.contains("android.apps.docs") && app.activityInfo.name.contains("UploadSharedItemActivity")) {
                            continue;
                        } else if (packageName.contains("android.gm")) {
                            // This package gets the same text and subject as the email intent; the
                            // remaining apps get title plus subject instead.
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text + "\n" + subject);
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mainSubject);
                        } else {
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title + "\n" + subject);
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mainSubject);
                        }

                        intentList.add(new LabeledIntent(intent, packageName, app.loadLabel(pm), app.icon));
                    }
                }
            }
        }

        // The labeled intents are shown ahead of the apps that match the base email intent in the
        // chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
        this.unityActivity.startActivity(chooser);
    }

    public void copyToClipboard(final String label, final String text) {
        Log.i(this.TAG, "copyToClipboard");

        // The clipboard write is posted to the activity's UI thread, so this method returns before
        // the copy happens.
        this.unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(label, text);
                clipboardManager.setPrimaryClip(clip);
            }
        });
    }

}

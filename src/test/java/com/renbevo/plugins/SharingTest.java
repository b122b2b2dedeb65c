/*
 * Tests SharePlugin, IntentPlugin and InstalledAppsPlugin by reading the activities they start
 * from the game activity's shadow. Fake apps are installed through the package-manager shadow
 * wherever an intent has to resolve. getNextStartedActivity pops one started intent per call, so
 * the asserts follow the order of the plug-in calls, and null means nothing was started.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.renbevo.Game;
import com.renbevo.GameTestRunner;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

@RunWith(GameTestRunner.class)
public class SharingTest {

    private UnityPlayerActivity activity;
    private ShadowActivity started;

    @Before
    public void startGame() {
        activity = Game.start(null).get();
        started = shadowOf(activity);
    }

    /** Installs an app whose activity takes the intent (and category) the filter names. */
    private void install(String packageName, String activityName, IntentFilter filter) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(app);
        ComponentName component = new ComponentName(packageName, activityName);
        // Package, activity and filter are all needed before queries for that intent find the
        // activity.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void installSharer(String packageName, String activityName, String type) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        install(packageName, activityName, filter);
    }

    private void installLauncher(String packageName) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        install(packageName, packageName + ".Main", filter);
    }

    @Test
    public void mailSmsShareAndClipboard() throws Exception {
        SharePlugin share = SharePlugin.instance();
        share.sendEmail("Subject", "Text", "https://example.com", null);
        // sendEmail starts a chooser; the mail intent itself sits in its EXTRA_INTENT.
        Intent mail = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text and link are joined with a newline.
        assertEquals("Text\nhttps://example.com", mail.getStringExtra(Intent.EXTRA_TEXT));
        // A photo goes as a content URI that the mail app may read, not as an exposed file.
        File photo = new File(activity.getCacheDir(), "shot.png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        share.sendEmail("Subject", "Text", "https://example.com", photo.getPath());
        Uri attached = ((Intent) started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        // Reading the URI through the content resolver gives back the three bytes written to the
        // cache file.
        assertEquals(3, activity.getContentResolver().openInputStream(attached).readAllBytes().length);

        share.sendSMS("Play", "https://example.com");
        Intent sms = started.getNextStartedActivity();
        // An empty smsto: recipient; the body joins message and link with a newline, as mail does.
        assertEquals(Uri.parse("smsto:"), sms.getData());
        assertEquals("Play\nhttps://example.com", sms.getStringExtra("sms_body"));

        installSharer("com.whatsapp", "com.whatsapp.ContactPicker", "image/*");
        installSharer("com.google.android.gm", "com.google.android.gm.ComposeActivity", "image/*");
        installSharer("com.example.notes", "com.example.notes.Share", "image/*");
        share.shareContent("Title", "Subject", "Main", "Text", null);
        Intent chooser = started.getNextStartedActivity();
        // The chooser's title is "Game", not the "Title" passed in.
        assertEquals("Game", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Set<String> apps = new HashSet<>();
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            apps.add(((Intent) initial).getComponent().getPackageName());
        }
        // Of the three installed sharers, only these two packages appear among the chooser's
        // initial intents.
        assertEquals(Set.of("com.whatsapp", "com.google.android.gm"), apps);

        share.copyToClipboard("code", "ABC-123");
        // The clipboard is written on the main looper, so it is idled before reading.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void twitterShareGoesToTwitterWhenInstalled() throws Exception {
        IntentPlugin intents = IntentPlugin.instance();
        intents.showIntent("TWITTER", "Tweet", null);
        assertFalse(intents.isTwitterInstalled());
        // With the TWITTER target not installed, showIntent starts nothing.
        assertNull(started.getNextStartedActivity());

        installSharer("com.twitter.android", "com.twitter.composer.ComposerActivity", "*/*");
        assertTrue(intents.isTwitterInstalled());
        // The temp file lives in the cache dir, so it is shared as a content URI.
        File media = File.createTempFile("shot", ".png", activity.getCacheDir());
        intents.showIntent("TWITTER", "Tweet", media.getPath());
        Intent tweet = started.getNextStartedActivity();
        assertEquals("com.twitter.composer.ComposerActivity", tweet.getComponent().getClassName());
        assertEquals("Tweet", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content", ((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        intents.showIntent("TWITTER", "Tweet", media.getPath() + ".missing");
        // A path to a missing file still starts the share, just without a stream extra.
        assertNull(started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        intents.showIntent("FACEBOOK", "Post", null);
        // The FACEBOOK target starts nothing here.
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void installedAppsAreFoundOpenedOrLookedUpInTheStore() {
        installLauncher("com.example.one");
        installLauncher("com.example.three");
        InstalledAppsPlugin apps = InstalledAppsPlugin.instance();
        // One character per package, in order: installed gives "1", missing gives "0", so one,
        // two, three gives "101".
        assertEquals("101", apps.checkInstalledApps(new String[] {"com.example.one", "com.example.two", "com.example.three"}));

        // The padded package name still resolves, and the referrer goes along as an extra.
        apps.openApp(" com.example.one ", "a=b&c");
        Intent opened = started.getNextStartedActivity();
        assertEquals("com.example.one.Main", opened.getComponent().getClassName());
        assertEquals("a=b&c", opened.getStringExtra("referrer"));
        apps.openApp("com.example.two", "a=b&c");
        // A missing app opens its store page instead; "a=b&c" is URL-encoded to "a%3Db%26c". An
        // empty referrer adds no parameter.
        assertEquals("market://details?id=com.example.two&referrer=a%3Db%26c", started.getNextStartedActivity().getDataString());
        apps.openApp("com.example.two", "");
        assertEquals("market://details?id=com.example.two", started.getNextStartedActivity().getDataString());

        apps.openAppKindle("com.example.three");
        assertEquals("com.example.three.Main", started.getNextStartedActivity().getComponent().getClassName());
        apps.openAppKindle("com.example.two");
        assertEquals("amzn://apps/android?p=com.example.two", started.getNextStartedActivity().getDataString());
    }
}

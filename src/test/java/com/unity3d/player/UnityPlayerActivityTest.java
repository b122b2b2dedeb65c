package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renbevo.GameTestRunner;
import com.renbevo.helpers.ActivityHelper;
import com.renbevo.plugins.LocalNotificationsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(GameTestRunner.class)
public class UnityPlayerActivityTest {

    @Test
    public void startGivesEveryPluginItsOnCreateAndForwardsCallbacks() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();

        // ActivityHelper wrote the locale tag before the plug-ins ran.
        assertEquals("en-US", activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("i18n", null));
        // LoadingDialogPlugin (third) attached its overlay to the player.
        assertNotNull(activity.mUnityPlayer.findViewWithTag("loadingDialogView"));
        // LocalNotificationsPlugin (second) has its context.
        LocalNotificationsPlugin.instance().disableNotifications();
        assertFalse(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, true));
        // FacebookPlugin, the last one, ran too: no plug-in before it threw.
        assertEquals(1, ShadowLog.getLogsForTag("GB: FacebookPlugin").stream()
                .filter(log -> log.msg.equals("FacebookPlugin::onCreate")).count());

        // A new intent reaches DeeplinkPlugin, which makes it the activity's intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://reward"));
        controller.newIntent(link);
        assertSame(link, activity.getIntent());
    }

    @Test
    public void buildLogIsTheGameRepositoryLog() {
        assertTrue(ActivityHelper.instance().getGitHubLog().startsWith("447b940719 Tue Feb 27 20:47:21 2024 "));
    }
}

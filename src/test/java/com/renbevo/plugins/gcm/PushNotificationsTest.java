/*
 * Checks how the FCM messaging service turns data pushes into notifications. The tests call
 * onMessageReceived directly with messages built from key/value pairs, then read the posted
 * notifications that Game.runWork returns. A titled push posts a notification whose tap opens
 * UnityPlayerActivity with the push's gameData, and an untitled one falls back to the title
 * "Game". A silent push posts nothing, a Helpshift push goes to HelpshiftUnity, and nothing more
 * is posted once local notifications are disabled. The last test shows that the token request
 * fails here and that a token kept in preferences is still returned.
 */
package com.renbevo.plugins.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.renbevo.Game;
import com.renbevo.GameTestRunner;
import com.renbevo.plugins.LocalNotificationsPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

@RunWith(GameTestRunner.class)
public class PushNotificationsTest {

    private FcmMessagingService service;

    @Before
    public void startGame() {
        Game.start(null);
        service = Robolectric.setupService(FcmMessagingService.class);
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static RemoteMessage push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        return message.build();
    }

    @Test
    public void pushIsPostedAndOpensTheGameWithItsData() throws Exception {
        service.onMessageReceived(push("title", "Title", "message", "Msg", "gameData", "{\"b\":2}"));
        StatusBarNotification[] shown = Game.runWork(1);
        assertEquals(1, shown.length);
        Notification notification = shown[0].getNotification();
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Msg", notification.extras.getString(Notification.EXTRA_TEXT));
        // The Robolectric shadow of the PendingIntent gives back the intent that a tap would send.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("{\"b\":2}", open.getStringExtra("gameData"));
    }

    @Test
    public void untitledSilentHelpshiftAndSuppressedPushes() throws Exception {
        service.onMessageReceived(push("message", "No title"));
        service.onMessageReceived(push("silent_notification", "true"));
        service.onMessageReceived(push("origin", "helpshift", "message", "Support"));
        assertEquals(1, ShadowLog.getLogsForTag("HelpshiftUnity").size());
        // Three pushes give one notification: only the untitled push is posted, under the title
        // "Game".
        StatusBarNotification[] shown = Game.runWork(2);
        assertEquals(1, shown.length);
        assertEquals("Game", shown[0].getNotification().extras.getString(Notification.EXTRA_TITLE));

        LocalNotificationsPlugin.instance().disableNotifications();
        // With notifications disabled this push is not posted, so the count stays at one.
        service.onMessageReceived(push("title", "Off", "message", "Msg"));
        assertEquals(1, Game.runWork(3).length);
    }

    @Test
    public void tokenRequestFailsOfflineAndTheKeptTokenIsReturned() throws Exception {
        // Waits until the plug-in's token request has logged, because that log may arrive after
        // startGame returns.
        Game.await(() -> !ShadowLog.getLogsForTag("[ RemoteNotificationPlugin ]").isEmpty());
        assertEquals("getInstanceId failed", ShadowLog.getLogsForTag("[ RemoteNotificationPlugin ]").get(0).msg);

        // commit writes synchronously, so the stored token is in place before getRegistrationToken
        // reads TOKEN_PREF.
        service.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE).edit().putString("token", "kept-token").commit();
        assertEquals("kept-token", RemoteNotificationPlugin.instance().getRegistrationToken());
    }
}

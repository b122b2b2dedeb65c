/*
 * Tests LocalNotificationsPlugin end to end. postNotification enqueues WorkManager work tagged
 * "actionName_" plus the id, Game.runWork lets it reach SUCCEEDED, and the test inspects the
 * notifications then showing. @Before starts the game and sets the two action-button labels
 * through initLocText. The first argument is the id; a fifth argument of "true" with "3600" as the
 * sixth gives periodic work.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.renbevo.Game;
import com.renbevo.GameTestRunner;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(GameTestRunner.class)
public class LocalNotificationsTest {

    private final LocalNotificationsPlugin plugin = LocalNotificationsPlugin.instance();
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void startGame() {
        game = Game.start(null);
        // These two labels come back as the action titles on collect notifications.
        plugin.initLocText("Collect", "Later");
    }

    @Test
    public void postedNotificationShowsAndOpensTheGameWithItsData() throws Exception {
        plugin.postNotification("7", "Title", "Msg", "0", "false", "0", "{\"a\":1}", null, "0");
        StatusBarNotification[] shown = Game.runWork(1);
        assertEquals(1, shown.length);
        // The shown id lies in id × 1000 up to id × 1000 + 19; for id 7 that is 7000 to 7019.
        assertTrue(shown[0].getId() >= 7000 && shown[0].getId() < 7020);
        Notification notification = shown[0].getNotification();
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Msg", notification.extras.getString(Notification.EXTRA_TEXT));
        // A last argument of "0" selects slc_channel_01, while "1" selects slc_channel_02 in the
        // next test.
        assertEquals("slc_channel_01", notification.getChannelId());

        // The tap opens the game, which hands gameData to the Unity side once.
        notification.contentIntent.send();
        // The PendingIntent's activity start is recorded by the application shadow, not by the
        // running activity.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The opened intent is delivered as a new intent, then pause and resume let the plug-ins
        // read it.
        game.newIntent(opened).pause().resume();
        assertEquals("{\"a\":1}", DeeplinkPlugin.instance().getNotificationData());
        assertEquals("7", DeeplinkPlugin.instance().getSwipedNotification());
        // The notification data is handed out once; a second read gives null.
        assertNull(DeeplinkPlugin.instance().getNotificationData());
    }

    @Test
    public void priorityCollectInstallAndImageNotifications() throws Exception {
        // Port 0 picks a free port. The server serves a bundled PNG so the image notification
        // downloads a real picture.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/android_collect_icon.png"));
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
        try {
            plugin.postNotification("5", "High", "Msg", "0", "false", "0", null, null, "1");
            plugin.postNotification("9", "Collect", "Msg", "0", "false", "0", null, null, "0");
            // A "url" in the data turns the tap into a VIEW of that URL.
            plugin.postNotification("14", "Install", "Msg", "0", "false", "0", "{\"url\":\"https://example.com/app\"}", null, "0");
            plugin.postNotification("3", "Image", "Msg", "0", "false", "0", null,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png", "0");
            // Waits until four works have succeeded before reading the shown notifications.
            StatusBarNotification[] shown = Game.runWork(4);
            assertEquals(4, shown.length);
            for (StatusBarNotification posted : shown) {
                Notification notification = posted.getNotification();
                // Dividing by 1000 recovers the posted id, e.g. 9003 / 1000 = 9; the default
                // branch is the image notification with id 3.
                switch (posted.getId() / 1000) {
                    case 5:
                        assertEquals("slc_channel_02", notification.getChannelId());
                        break;
                    case 9:
                        // Only ids strictly above 9000 are collect notifications.
                        assertEquals(posted.getId() == 9000 ? 0 : 2, notification.actions == null ? 0 : notification.actions.length);
                        if (posted.getId() > 9000) {
                            assertEquals("Later", notification.actions[0].title);
                            assertEquals("Collect", notification.actions[1].title);
                        }
                        break;
                    case 14:
                        // getSavedIntent reads the intent wrapped inside the PendingIntent.
                        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
                        assertEquals(Intent.ACTION_VIEW, view.getAction());
                        assertEquals("https://example.com/app", view.getDataString());
                        break;
                    default:
                        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
                }
            }
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void repeatedNotificationEnqueuesPeriodicWork() throws Exception {
        plugin.postNotification("7", "Title", "Msg", "0", "true", "3600", null, null, "0");
        List<WorkInfo> work = WorkManager.getInstance().getWorkInfosByTag("actionName_7").get();
        assertEquals(1, work.size());
        // The spec is read on a pool thread, off the main thread, where Room refuses database
        // queries by default.
        assertTrue(CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao()
                .getWorkSpec(work.get(0).getId().toString()).isPeriodic()).get());
    }

    @Test
    public void cancelledNotificationIsNeverPosted() throws Exception {
        // Posted with "60" in the delay position, then cancelled before that time.
        plugin.postNotification("7", "Title", "Msg", "60", "false", "0", null, null, "0");
        plugin.cancelNotification("7", "", "", "false");
        // Moving the looper clock past 61 seconds means the work would have run had it not been
        // cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance().getWorkInfosByTag("actionName_7").get().get(0).getState());
        // runWork(0) returns at once, and nothing is showing.
        assertEquals(0, Game.runWork(0).length);
    }

    @Test
    public void disabledNotificationsPostNothingUntilEnabled() throws Exception {
        // Queued while enabled: WorkManager starts it from the main looper, after the switch.
        plugin.postNotification("7", "Queued", "Msg", "0", "false", "0", null, null, "0");
        plugin.disableNotifications();
        plugin.postNotification("8", "Dropped", "Msg", "0", "false", "0", null, null, "0");
        // While disabled, no work is enqueued at all for the new id.
        assertTrue(WorkManager.getInstance().getWorkInfosByTag("actionName_8").get().isEmpty());
        // Waits for the work queued before the switch to succeed, yet it shows nothing.
        assertEquals(0, Game.runWork(1).length);
        // The switch is kept in the package-named SharedPreferences; the read defaults to true, so
        // only a stored false passes.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(),
                Context.MODE_PRIVATE).getBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, true));

        plugin.enableNotifications();
        plugin.postNotification("8", "Posted", "Msg", "0", "false", "0", null, null, "0");
        // The count of 2 includes the earlier succeeded work as well as the new one.
        assertEquals(1, Game.runWork(2).length);
    }
}

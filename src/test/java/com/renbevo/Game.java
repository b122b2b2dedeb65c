package com.renbevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Android does and reads what the plug-ins sent the Unity game. */
public final class Game {

    public static ActivityController<UnityPlayerActivity> start(Intent launch) {
        return Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
    }

    /** Each UnitySendMessage as "gameObject method message". */
    public static List<String> messages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper, where WorkManager and the libraries answer, until the condition holds (at most 5 s). */
    public static void await(Condition condition) throws Exception {
        for (int i = 0; i < 250 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets WorkManager run until the given number of works has succeeded, then returns the notifications shown. */
    public static StatusBarNotification[] runWork(int succeeded) throws Exception {
        WorkQuery done = WorkQuery.Builder.fromStates(List.of(WorkInfo.State.SUCCEEDED)).build();
        await(() -> WorkManager.getInstance().getWorkInfos(done).get().size() >= succeeded);
        return ((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }
}

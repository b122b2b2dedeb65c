package com.renbevo;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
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
}

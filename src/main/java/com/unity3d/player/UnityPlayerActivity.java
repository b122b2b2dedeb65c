/*
 * Hosts the Unity player as the activity's content view and forwards the lifecycle, new-intent,
 * activity-result and permission callbacks to the ActivityHelper singleton. Start and resume reach
 * the plug-ins after super has run, while pause, stop and destroy reach them before super, so the
 * order on the way down mirrors the way up.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renbevo.helpers.ActivityHelper;

/**
 * The game's activity: shows the Unity player and hands every lifecycle callback to the plug-ins
 * through ActivityHelper, which must get init first.
 */
public class UnityPlayerActivity extends Activity {

    /**
     * Protected, so a subclass of this activity can reach the same player instance.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Runs after setContentView, so ActivityHelper gets a player already attached to the
        // activity; it must also come before every other forwarded callback, which all go through
        // the same singleton.
        ActivityHelper.instance().init(this, mUnityPlayer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.instance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.instance().onResume();
    }

    @Override
    protected void onPause() {
        // Plug-ins hear of the pause before the framework's own pause runs.
        ActivityHelper.instance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ActivityHelper.instance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.instance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityHelper.instance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityHelper.instance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityHelper.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

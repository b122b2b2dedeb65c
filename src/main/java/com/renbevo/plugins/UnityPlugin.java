/*
 * Base class for native plugins attached to the Unity activity. onCreate stores the activity and
 * player and derives the hd flag. The lifecycle hooks are empty defaults for subclasses to
 * override. Subclasses must call super.onCreate before using unityActivity or getRootContext.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;

/**
 * So, plugins can get hold of the Activity.
 */
public class UnityPlugin {
    protected Activity unityActivity; // For reference to main activity.
    protected UnityPlayer unityPlayer;
    protected String TAG;
    protected boolean hd;

    protected UnityPlugin() {
        this.TAG = "UnityPlugin";
        this.hd = false;
    }

    public void onCreate( Activity activity, UnityPlayer player ) {
        this.unityActivity = activity;
        this.unityPlayer = player;
        determineHD();
    }

    private void determineHD() {
	    // Example: an activity class in package a.b.hd sets hd to true, while one in a.b leaves it
	    // false.
	    this.hd = this.unityActivity.getClass().getPackage().getName().endsWith( ".hd" );
    }

    public boolean isHD() {
        return this.hd;
    }

    /**
       Method: getRootContext

       Obtains the root context of the unityActivity.
     */
    protected Context getRootContext() {
        Activity root = this.unityActivity;
        
        if (root == null) {
            Log.w(TAG, "UnityActivity is null, can't getRootContext()");
            return null;
        }
        
        // For an activity that is not embedded in a parent, the loop does not run and
        // unityActivity itself is returned.
        while (root.getParent() != null) {
            root = root.getParent();
        }

        return root;
    }

    /**
       Method: allowedSDK

       Returns whether the device's API level is at most the given version.
    */
    protected boolean allowedSDK( int maxApiVersion ) {
        // Example: maxApiVersion 28 gives true on API 28 and false on API 29.
        return Build.VERSION.SDK_INT <= maxApiVersion;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onClick(View v) {}

    public void onDestroy() {}

    public void onNewIntent(Intent intent) {}

    public void onPause() {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    public void onResume() {}

    public void onStart() {}

    public void onStop() {}

}

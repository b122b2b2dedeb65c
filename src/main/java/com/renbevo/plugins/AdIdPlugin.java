/*
 * Fetches the device's Google advertising ID on a background task when the plugin is created and
 * keeps it for callers to read.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class AdIdPlugin extends UnityPlugin {
    /**
     * Stays empty until the background lookup succeeds, and stays empty if the lookup throws.
     */
    private String google_ad_id = "";
    private static AdIdPlugin instance;

    private AdIdPlugin() {
        TAG = "AdIdPlugin";
    }

    public static AdIdPlugin instance() {
        if (instance == null) {
            instance = new AdIdPlugin();
        }
        return instance;
    }

    @Override
    public void onCreate(Activity unityActivity, UnityPlayer unityPlayer) {
        super.onCreate(unityActivity, unityPlayer);
        // The lookup runs off the main thread through AsyncTask. doInBackground always returns
        // "done", so onPostExecute logs its message even when the lookup failed.
        AsyncTask<Void, Void, String> advertisingTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient
                            .getAdvertisingIdInfo(getRootContext());
                    google_ad_id = adInfo.getId();

                } catch (Exception e) {
                    Log.i(TAG,
                            "There was an error retrieving the google ad id.");
                }
                return "done";
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, "Done getting the Id");
            }
        };
        // doInBackground ignores the three null arguments; execute returns at once and the ID
        // arrives later.
        advertisingTask.execute(null, null, null);
    }

    /**
     * Returns "" when called before the task completes or after a failed lookup.
     */
    public String getGoogleAdId() {
        return google_ad_id;
    }
}

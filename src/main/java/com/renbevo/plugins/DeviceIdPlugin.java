/*
 * Collects device identifiers once at create time (Android ID, app version name and Wi-Fi MAC
 * address) and starts an emulator check whose result arrives later by callback. Most getters
 * return the values stored in onCreate. The API level, the locale country and the Amplitude
 * country are read fresh on each call.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.amplitude.api.DeviceInfo;
import com.framgia.android.emulator.EmulatorDetector;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class DeviceIdPlugin extends UnityPlugin {
    private static DeviceIdPlugin instance;

    /**
     * Null until onCreate runs.
     */
    private String uuid;
    private String macAddress = "";
    private String verCode = "";
    private String google_ad_id = "";
    private Context context;
    private boolean _isEmulator = false;

    private DeviceIdPlugin() {
        TAG = "DeviceIdPlugin";
    }

    public static DeviceIdPlugin instance() {
        if (instance == null) {
            instance = new DeviceIdPlugin();
        }
        return instance;
    }

    @Override
    public void onCreate(Activity unityActivity, UnityPlayer unityPlayer) {
        super.onCreate(unityActivity, unityPlayer);
        uuid = Settings.Secure.getString(unityActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // The version name is stored; if the package lookup throws, "1.0" is used instead.
            PackageInfo pInfo = unityActivity.getPackageManager().getPackageInfo(unityActivity.getPackageName(), 0);
            verCode = pInfo.versionName;
        } catch (Exception e) {
            verCode = "1.0";
        }

        WifiManager wifiManager = (WifiManager) unityActivity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A null MAC becomes "", so getMacAddress does not return null once onCreate has run.
        String mac = wifiManager.getConnectionInfo().getMacAddress();
        macAddress = mac == null ? "" : mac;

        // Without a root context the method returns here, so the emulator check never starts and
        // isEmulator stays false.
        this.context = getRootContext();
        if (context == null) {
            return;
        }

        // Adds extra emulator package names to the library's checks; the result comes back
        // asynchronously through onResult.
        EmulatorDetector.with(context)
                .addPackageName("com.google.android.launcher.layouts.genymotion")
                .addPackageName("com.bluestacks")
                .addPackageName("com.bluestacks.appmart")
                .addPackageName("com.bignox.app")
                .addPackageName("com.vphone.launcher")
                .detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                    @Override
                    public void onResult(boolean isEmulator) {
                        _isEmulator = isEmulator;
                    }
                });
    }

    public String getDeviceId() {
        return uuid;
    }

    /**
     * The API level as a string, for example "33".
     */
    public String getAndroidVersion() {
        return "" + Build.VERSION.SDK_INT;
    }

    public String getVersionCode() {
        return verCode;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Builds a new Amplitude DeviceInfo for the activity on each call.
     */
    public String getCountry() {
        return new DeviceInfo(unityActivity).getCountry();
    }

    public String getCountryFromLocale() {
        return Locale.getDefault().getCountry();
    }

    /**
     * False until the detector's callback reports otherwise.
     */
    public boolean isEmulator() {
        return this._isEmulator;
    }
}

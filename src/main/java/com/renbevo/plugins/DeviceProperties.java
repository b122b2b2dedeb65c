/*
 * Reports device memory and locale and checks the device for signs of root. onCreate must run
 * first: it sets up the ActivityManager and MemoryInfo that getFreeMemory reuses, and it records
 * the total memory that getMaxMemory reports. Memory values are returned as strings in MiB,
 * formatted by the shared truncating formatter.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DeviceProperties extends UnityPlugin {

    /**
     * Reused on each getFreeMemory call, which refills it in place.
     */
    private ActivityManager.MemoryInfo memInfo;
    private ActivityManager actManager;
    private double memoryUsed;
    private double currentSize;
    /**
     * Total device memory in bytes; it stays 0 when the totalMem field is missing, so getMaxMemory
     * then returns "0".
     */
    private double maxSize;
    private double memoryThreshold = 0.8;
    private String gameObjectName = "GAME_OBJECT_NAME";
    private int daysToReport = 1;
    private DecimalFormat doubleFormatter;

    private static DeviceProperties instance;

    private DeviceProperties() {
        TAG = "DeviceProperties";
        // Keeps at most two decimals and truncates instead of rounding. For example, 1.239 is
        // formatted as "1.23", with a dot whatever the device's locale.
        doubleFormatter = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        doubleFormatter.setRoundingMode(RoundingMode.DOWN);
    }

    public static DeviceProperties instance() {
        if (instance == null) {
            instance = new DeviceProperties();
        }
        return instance;
    }

    @Override
    public void onCreate(Activity unityActivity, UnityPlayer unityPlayer) {
        super.onCreate(unityActivity, unityPlayer);
        this.actManager = (ActivityManager) unityActivity.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Holds the available-memory reading, in bytes.
        memoryUsed = memInfo.availMem;
        if (isTotalMem()) {
            maxSize = memInfo.totalMem;
        }
    }

    @Override
    public void onResume() {

    }

    // totalMem is a public field of MemoryInfo, not a method
    private boolean isTotalMem() {
        // Returns true only if reflection can look up the field; a missing field leaves the result
        // false.
        boolean ret = false;
        try {
            Field field = ActivityManager.MemoryInfo.class.getField("totalMem");
            if (field != null)
                ret = true;
        } catch (NoSuchFieldException e) {
        }
        return ret;
    }

    private void readUsage() {
        memoryUsed = Runtime.getRuntime().totalMemory();
    }

    /**
     * Same tag format as ActivityHelper.init: "en-US", or just "en" when there is no country.
     */
    public String getLocaleFromDevice() {
        return "".equals(Locale.getDefault().getCountry()) ? Locale.getDefault().getLanguage() :
                Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    /**
     * Refreshes the reading and converts bytes to MiB: 1611000000 / 1048576 = 1536.369…, which is
     * formatted as "1536.36". It throws if called before onCreate, because actManager is still
     * null.
     */
    public String getFreeMemory() {
        actManager.getMemoryInfo(memInfo);
        memoryUsed = memInfo.availMem;
        double freeMemory = memoryUsed / 1048576L;
        return doubleFormatter.format(freeMemory);
    }

    /**
     * Same conversion as getFreeMemory, applied to the total recorded in onCreate; the total is
     * not refreshed.
     */
    public String getMaxMemory() {
        return doubleFormatter.format(maxSize / 1048576L);
    }

    /**
     * The checks short-circuit: the build-tag and file checks run first, and the su process starts
     * only when both find nothing.
     */
    public boolean isDeviceRooted() {
        return checkForBuildTags() || checkForPaths() || checkForSU();
    }

    private boolean checkForBuildTags() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private boolean checkForPaths() {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
        // A single existing path from the list is enough to return true.
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * Runs "which su" and treats any line of output as a find; a missing which binary or any other
     * error counts as not found. The process is destroyed in finally on both paths.
     */
    private boolean checkForSU() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }
}

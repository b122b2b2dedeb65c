package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton that reports which packages are installed and opens an app or its store page.
 */
public class InstalledAppsPlugin extends UnityPlugin
{
    private static InstalledAppsPlugin instance;

    public static InstalledAppsPlugin instance()
    {
        if (instance == null)
        {
            instance = new InstalledAppsPlugin();
        }
        return instance;
    }

    private InstalledAppsPlugin()
    {
        TAG = "InstalledAppsPlugin";
    }

    @Override
    public void onCreate(Activity activity, UnityPlayer player)
    {
        Log.i(TAG, "InstalledAppsPlugin::onCreate");
        super.onCreate(activity, player);
    }

    /**
     * Used from Unity to check if applications are currently installed.
     *
     * @param appsList package names of the applications to be checked
     * @return a string with 1 and 0 representing each one of the games on the list
     */
    public String checkInstalledApps(String[] appsList)
    {
        Log.i(TAG, "InstalledAppsPlugin::getInstalledApps");
        // This is a fixed-size view of appsList. Each lookup is linear, so the cost is installed
        // apps × list length.
        List<String> appList = Arrays.asList(appsList);

        Context appContext = unityActivity.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();

        // Flags 0 return basic ApplicationInfo only, with no metadata.
        List<ApplicationInfo> appInfoList = packageManager.getInstalledApplications(0);
        // One slot per input entry, in input order. An empty input yields "".
        boolean[] exists = new boolean[appsList.length];

        for (ApplicationInfo appInfo : appInfoList)
        {
            String packageName = appInfo.packageName;

            // If the game is installed in the system mark it as true
            if (appList.contains(packageName))
            {
                // indexOf marks only the first occurrence. For ["a","b","a"] with only "a"
                // installed, the result is "100", not "101".
                exists[appList.indexOf(packageName)] = true;
                Log.i(TAG, "-----> Game: " + packageName + " - installed");
            }
        }

        StringBuilder result = new StringBuilder();
        // For example, three entries where the first and third are installed give "101".
        for (int i = 0; i < exists.length; i++)
        {
            if (exists[i])
            {
                result.append("1");
            }
            else
            {
                result.append("0");
            }
        }

        return result.toString();
    }

    /**
     * Open a given application in the system, or its Google Play page if it is not installed
     *
     * @param packageName id of the app we want to open
     * @param referrer referrer passed to the app or appended to the market uri
     */
    public void openApp(String packageName, String referrer)
    {
        // Trimmed before lookup. A null packageName throws here.
        packageName = packageName.trim();
        Intent intent = unityActivity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null)
        {

            // Needed because the app is launched in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("referrer", referrer);
        }
        else
        {
            // Not installed: open its store page
            intent = new Intent(Intent.ACTION_VIEW);
            // Same flag on the store fallback so that it also opens in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String url = "market://details?id=" + packageName;
            // The referrer is added only when non-empty. It is URL-encoded so its "&" and "="
            // cannot split the market query, e.g. "a=b&c" becomes "a%3Db%26c".
            if (referrer != null && referrer.length() > 0)
            {
                try
                {
                    // UTF-8 is always available, so the empty catch is not expected to run. If it
                    // did, the URL would go out without a referrer.
                    url += "&referrer=" + URLEncoder.encode(referrer, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    //Do nothing
                }
            }

            Log.i(TAG, "OpenApp market uri:" + Uri.parse(url));
            intent.setData(Uri.parse(url));
        }
        unityActivity.startActivity(intent);
    }

    /**
     * Open a given application in the amazon kindle, or goto amazon kindle store
     *
     * @param packageName id of the app we want to open
     */
    public void openAppKindle(String packageName)
    {
        packageName = packageName.trim();
        // Unlike openApp, no referrer is passed on either path.
        Intent intent = unityActivity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        {
            // Not installed: open its store page
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("amzn://apps/android?p=" + packageName));
        }
        unityActivity.startActivity(intent);
    }
}

/*
 * Singleton hub that fans the Unity activity's lifecycle and result callbacks out to a fixed list
 * of plugin objects. The first call to instance() builds that list, so the constructor fixes which
 * plugins exist and the order in which they hear every event. Plugins receive onCreate only from
 * init, which stores the activity, records the device locale tag in the package-named preferences
 * file, then creates each plugin with the activity and player it was given. Every later callback
 * is forwarded to the plugins in that same order.
 */
package com.renbevo.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.renbevo.plugins.AdIdPlugin;
import com.renbevo.plugins.DeeplinkPlugin;
import com.renbevo.plugins.DeviceIdPlugin;
import com.renbevo.plugins.DeviceProperties;
import com.renbevo.plugins.FacebookPlugin;
import com.renbevo.plugins.InstalledAppsPlugin;
import com.renbevo.plugins.IntentPlugin;
import com.renbevo.plugins.LoadingDialogPlugin;
import com.renbevo.plugins.LocalNotificationsPlugin;
import com.renbevo.plugins.SharePlugin;
import com.renbevo.plugins.UnityPlugin;
import com.renbevo.plugins.billing.BillingPlugin;
import com.renbevo.plugins.gcm.RemoteNotificationPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityHelper {

    /**
     * Log tag for this class; it is public and not final, so other code can reassign it.
     */
    public static String TAG = "ActivityHelper";

    private String gameObjectName = "GAME_OBJECT_NAME";
    /**
     * Fixed multi-line text that getGitHubLog returns unchanged; nothing else in this class reads
     * it.
     */
    private String githubLog = "447b940719 Tue Feb 27 20:47:21 2024 AA - [WSA-574] - Added APS Config to WordSearchAddict_Config.asset\n" +
            "3078cb5b7b Mon Feb 26 19:28:03 2024 BB [WSA-574] Fix dependency for APS\n" +
            "a5178959ae Thu Feb 22 19:34:04 2024 BB [WSA-574] Implement Amazon APS\n" +
            "c8045ec9ae Thu Feb 22 03:05:11 2024 BB [WSA-574] Update Applovin MAX, enable UMP, fixed build process\n" +
            "195cbdd359 Thu Sep 14 22:55:15 2023 BB [WSA-572] Remove FB Buttons\n" +
            "487ab8cdee Tue Sep 12 18:37:52 2023 BB Remove network_security_config.xml\n" +
            "9b36bd8d3b Tue Sep 12 18:32:48 2023 BB [WSA-570] Android 13 devices are unable to enable notifications\n" +
            "878f2c2ea0 Mon Sep 11 19:40:57 2023 BB [WSA-569] Fix Package Appears to be invalid in Android 13\n" +
            "b90ad21ffe Fri Aug 25 19:40:07 2023 BB WSAi-1.105-Unity2020 [WSA-568] Fix Admob initialization\n" +
            "e98aebf22d Fri Aug 25 19:38:53 2023 BB WSAi-1.105-Unity2020 [WSA-568] Update BillingPlugin\n" +
            "a2fb12c287 Thu Aug 24 22:29:43 2023 BB WSAi-1.105-Unity2020 [WSA-568] Upgrade to Unity 2020, API Level 33, and ad networks\n" +
            "277f35a88b Thu Apr 15 21:25:29 2021 CC - [WSA-565] Adjust 4.28.0 update, FB ad tracking enable, xcode 12.4 fix\n" +
            "eee8191c20 Thu Apr 15 20:46:38 2021 CC - [WSA-565] MAX 4.1.2, consent flow, mass ad network update\n" +
            "a0d7f5cae7 Mon Feb 22 23:01:32 2021 CC - fix installed apps plugin for android 11, android libs update\n" +
            "dd82b012f1 Sat Feb 20 01:03:50 2021 DD - fixing building\n" +
            "cc9a8305a5 Fri Feb 19 19:56:56 2021 DD - changing project settings for new .NET\n" +
            "ae4f345d3d Fri Feb 19 17:43:30 2021 Merge branch 'WSAi-1.105-7-12-18' of vcs.example:team/game-project into WSAi-1.105-7-12-18\n" +
            "92aa650e94 Thu Feb 18 00:39:04 2021 BB Fix sign in w Apple implementation\n" +
            "5ab1cd089b Wed Feb 17 21:26:28 2021 BB Update Helpshift plugin v5.5.1\n" +
            "5a87f767e7 Wed Feb 17 20:54:35 2021 BB Remove unused app rate plugin\n";

    private static ActivityHelper instance;
    /**
     * Set by init and handed to every plugin's onCreate; null until init runs.
     */
    private Activity unityActivity;
    private UnityPlayer unityPlayer;

    /**
     * Plugins in registration order; each forwarding method walks this list front to back, so the
     * order here is the order in which plugins see each event.
     */
    private ArrayList<UnityPlugin> plugins = new ArrayList<UnityPlugin>();

    /**
     * Registers twelve plugins, each taken from its own static instance() accessor; BillingPlugin
     * gets every forwarded call first and FacebookPlugin last.
     */
    private ActivityHelper()
    {
        addPlugin(BillingPlugin.instance());
        addPlugin(LocalNotificationsPlugin.instance());
        addPlugin(LoadingDialogPlugin.instance());
        addPlugin(SharePlugin.instance());
        addPlugin(IntentPlugin.instance());
        addPlugin(InstalledAppsPlugin.instance());
        addPlugin(RemoteNotificationPlugin.instance());
        addPlugin(DeviceProperties.instance());
        addPlugin(AdIdPlugin.instance());
        addPlugin(DeviceIdPlugin.instance());
        addPlugin(DeeplinkPlugin.instance());
        addPlugin(FacebookPlugin.instance());
    }

    /**
     * Creates the helper on the first call, which also registers all plugins; later calls return
     * the same object.
     */
    public static ActivityHelper instance()
    {
        if (instance == null)
        {
            instance = new ActivityHelper();
        }
        return instance;
    }

    /**
     * Plugins get onCreate only here, so calling init twice calls onCreate on each plugin twice.
     */
    public void init(Activity unityActivity, UnityPlayer unityPlayer)
    {
        this.unityActivity = unityActivity;

        // Builds a language tag: language "en" with country "US" gives "en-US", and with no
        // country it stays "en".
        String i18n = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        if (!country.equals(""))
            i18n += "-" + country;

        // The preferences file is named after the package and private to the app; on first run the
        // key is missing, so the tag is compared with the single-space default and written when
        // they differ.
        SharedPreferences settings = unityActivity.getSharedPreferences(unityActivity.getPackageName(), Context.MODE_PRIVATE);
        String pref_i18n = settings.getString("i18n", " ");
        if (!i18n.equals(pref_i18n))
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("i18n", i18n);
            // commit() writes synchronously, so the stored tag is saved before any plugin's
            // onCreate below runs.
            editor.commit();
        }

        // An exception thrown from one plugin's onCreate ends the loop, so the plugins after it
        // are never created.
        for (UnityPlugin plugin : plugins)
        {
            plugin.onCreate(this.unityActivity, unityPlayer);
        }
    }

    /**
     * Each forwarding method below passes the call on in list order with no filtering, so every
     * plugin receives every call whatever its arguments.
     */
    public void onClick(View view)
    {
        for (UnityPlugin plugin : plugins)
        {
            plugin.onClick(view);
        }
    }

    public void onDestroy()
    {
        for (UnityPlugin plugin : plugins)
        {
            plugin.onDestroy();
        }
    }

    public void onPause()
    {
        for (UnityPlugin plugin : plugins)
        {
            plugin.onPause();
        }
    }

    public void onResume()
    {
        for (UnityPlugin plugin : plugins)
        {
            plugin.onResume();
        }
    }

    public void onStart()
    {
        for (UnityPlugin plugin : plugins)
        {
            plugin.onStart();
        }
    }

    public void onStop()
    {
        for (UnityPlugin plugin : plugins)
        {
            plugin.onStop();
        }
    }

    /**
     * The request code is not matched to the plugin that started the request; every plugin sees
     * every result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (UnityPlugin plugin : plugins)
        {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (UnityPlugin plugin : plugins) {
            plugin.onNewIntent(intent);
        }
    }

    /**
     * Logs once per call, then forwards the same arrays to each plugin in turn.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.i(TAG, "onRequestPermissionsResult");
        for (UnityPlugin plugin : plugins) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Appends without checking for duplicates, so a plugin added twice gets each call twice, and
     * one added after init never gets onCreate from this class.
     */
    public void addPlugin(UnityPlugin plugin)
    {
        plugins.add(plugin);
    }

    public String getGitHubLog(){
        return githubLog;
    }
}

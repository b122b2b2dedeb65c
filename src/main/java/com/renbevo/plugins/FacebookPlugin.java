package com.renbevo.plugins;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import bolts.AppLinks;

import com.facebook.applinks.AppLinkData;
import com.facebook.share.model.ShareLinkContent;
import com.unity3d.player.UnityPlayer;

/**
 * Singleton Unity plugin whose onCreate checks the launching intent for an App Link and asks
 * Facebook for a deferred app link.
 */
public class FacebookPlugin extends UnityPlugin
{
    private static String TAG = "GB: FacebookPlugin";
    private static FacebookPlugin instance;
    private String GAME_OBJECT_NAME;
    Activity _unityActivity;
    private String appId = "YOUR_FACEBOOK_APP_ID";

    private FacebookPlugin()
    {
    }

    /**
     * Returns the singleton instance of this plugin.
     */
    public static FacebookPlugin instance()
    {
        // Created lazily on the first call, with no synchronization.
        Log.i(TAG, "FacebookPlugin::instance()");
        if (instance == null)
        {
            instance = new FacebookPlugin();
        }
        return instance;
    }

    /**
     * Builds the share link content for the given link and picture. Always returns true.
     */
    public boolean shareDialog(String gameObjectName, String linkUrl, String pictureUrl)
    {
        GAME_OBJECT_NAME = gameObjectName;
        Log.i(TAG, "FacebookPlugin::shareDialog( " + gameObjectName + ", " + linkUrl + ", " + pictureUrl + " )");
        ShareLinkContent content = new ShareLinkContent.Builder().setImageUrl(Uri.parse(pictureUrl)).setContentUrl(Uri.parse(linkUrl)).build();
        return true;
    }

    /**
     * Message dialogs are not supported; always returns false.
     */
    public boolean messageDialog(String gameObjectName, String linkUrl, String pictureUrl)
    {
        return false;
    }

    /**
     * Logs the inbound App Link target and requests deferred app link data from Facebook,
     * forwarding it to the deeplink plugin.
     */
    public void InitAppLinkCallBack()
    {
        // All link handling is skipped above Android O.
        if (!allowedSDK(Build.VERSION_CODES.O)) return;
        Log.i(TAG, "InitAppLinkCallBack");
        Log.i(TAG, "FacebookPlugin::InitAppLinkCallBack");
        // The result is null when the launching intent carries no App Link. It is only logged
        // here.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(unityActivity.getApplicationContext(), unityActivity.getIntent());
        if (targetUrl != null)
        {
            Log.i(TAG, "App Link Target URL: " + targetUrl.toString());
        }

        try
        {
            // The handler runs later. The catch covers only exceptions thrown while starting the
            // fetch.
            AppLinkData.fetchDeferredAppLinkData(unityActivity.getApplicationContext(), new AppLinkData.CompletionHandler()
            {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
                {
                    // A null result means there is no deferred link for this install, so nothing
                    // is forwarded.
                    if (appLinkData == null) return;
                    Log.i(TAG, "Deferred AppLink: " + appLinkData.getTargetUri());
                    // The link is passed on with the source label "facebookDeferred".
                    DeeplinkPlugin.instance().setDeferredLink(appLinkData.getTargetUri(), "facebookDeferred");
                }
            });
        }
        catch (Exception e)
        {
            //FB Probably needs more init to fetch data.
            Log.i(TAG, "Probably we need to wait until Facebook has initialized to fetch deeplink data.");
        }

    }

    @Override
    public void onCreate(Activity activity, UnityPlayer player)
    {
        super.onCreate(activity, player);

        Log.i(TAG, "FacebookPlugin::onCreate");
        // InitAppLinkCallBack dereferences unityActivity, so this call must stay after
        // super.onCreate.
        InitAppLinkCallBack();
    }
}

/*
 * Gathers launch data for the game from several sources and lets the game poll it. Deeplinks are
 * kept in a map keyed by source: "native" from a VIEW intent, "referrer" from the Play install
 * referrer, or any source passed to setDeferredLink. The game reads one pending action with
 * getAction and marks it done with notifyConsumed. Notification extras are copied from the
 * activity's intent into one-shot fields. On create and on every resume the current intent is
 * scanned and then tagged with a "processed" extra, so that the same intent is not read twice.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.renbevo.plugins.deeplink.DeeplinkAction;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class DeeplinkPlugin extends UnityPlugin implements InstallReferrerStateListener {

    private String notificationData = "";
    private String swipedNotification = "";
    private String referal = "";
    /**
     * Static, so setUriData can store a link before the plugin instance exists; only
     * sendDeferredLinkToAdjust reads it.
     */
    private static Uri uriData;
    /**
     * Static fallback for getReferal, set through setInstallReferrer; null until then.
     */
    private static String installReferrer;
    private static DeeplinkPlugin instance;
    /**
     * Holds at most one action per source key, so a new action for a source replaces the one held
     * before.
     */
    private HashMap<String, DeeplinkAction> actions = new HashMap<>();
    /**
     * Created only while the referrer has not been consumed; otherwise it stays null.
     */
    private InstallReferrerClient referrerClient;

    private DeeplinkPlugin() {
        TAG = "AndroidDeeplinkPlugin";
    }

    public static DeeplinkPlugin instance() {
        if (instance == null) {
            instance = new DeeplinkPlugin();
        }
        return instance;
    }

    @Override
    public void onCreate(Activity unityActivity, UnityPlayer unityPlayer) {
        // The intent is scanned before the referrer connection starts; the referrer result arrives
        // later through onInstallReferrerSetupFinished.
        super.onCreate(unityActivity, unityPlayer);
        executeDeeplinkFetching();
        // The referrer is asked for on every launch until the game has consumed it once.
        if (!PreferenceManager.getDefaultSharedPreferences(unityActivity.getApplicationContext()).getBoolean("referrer_processed", false)) {
            referrerClient = InstallReferrerClient.newBuilder(unityActivity).build();
            referrerClient.startConnection(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Swaps in the new intent so that the next onResume scans it; it is read only if it lacks
        // the "processed" extra.
        unityActivity.setIntent(intent);
    }

    @Override
    public void onResume() {
        executeDeeplinkFetching();
    }

    /**
     * Stores an action under any source name; passing "native" or "referrer" replaces the action
     * held for that source, whether it was processed or not.
     */
    public void setDeferredLink(Uri uri, String source) {
        DeeplinkAction act = new DeeplinkAction(uri, source);
        Log.i(TAG, "Deferred NATIVE ACTION: " + act.toString());
        actions.put(source, act);
    }

    /**
     * Each fetch checks isIntentValid, so the intent must be tagged last; tagging it first would
     * make every fetch return early.
     */
    private void executeDeeplinkFetching() {
        Log.i(TAG, "DeeplinkPlugin executeDeeplinkFetching");
        fetchAction();
        fetchNotificationData();
        fetchSwipedNotification();
        fetchReferal();
        invalidCurrentIntent();
    }

    /**
     * Only the presence of the "processed" extra counts, not its value.
     */
    private boolean isIntentValid() {
        boolean isValid = !unityActivity.getIntent().hasExtra("processed");
        Log.i(TAG, "DeeplinkPlugin isIntentValid? " + isValid);
        return isValid;
    }

    private void invalidCurrentIntent() {
        if (!isIntentValid()) {
            return;
        }
        unityActivity.getIntent().putExtra("processed", "processed");
    }

    /**
     * Records a "native" action only for an untagged VIEW intent. An unconsumed native action is
     * kept, so a second link that arrives before the game calls notifyConsumed("native") is
     * dropped.
     */
    private void fetchAction() {
        Log.i(TAG, "DeeplinkPlugin fetchAction");
        if (unityActivity.getIntent().getAction() == null) {
            return;
        }
        Log.i(TAG, "DeeplinkPlugin fetchAction is " + unityActivity.getIntent().getAction());
        if (!unityActivity.getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            return;
        }
        if (!isIntentValid()) {
            return;
        }
        if (actions.containsKey("native")) {
            DeeplinkAction currentNative = actions.get("native");
            if (currentNative != null && !currentNative.isProcessed()) {
                Log.i(TAG, "DeeplinkPlugin already has a native action haven't been processed");
                return;
            }
        }
        DeeplinkAction act = new DeeplinkAction(unityActivity.getIntent().getData(), "native");
        actions.put("native", act);
        Log.i(TAG, "DeeplinkPlugin fetchAction result: " + act.toString());

    }

    /**
     * Copies the gameData extra into the one-shot field and then removes it, so the value cannot
     * be read from this intent again.
     */
    private void fetchNotificationData() {

        if (!isIntentValid()) {
            return;
        }

        if (!unityActivity.getIntent().hasExtra("gameData")) {
            return;
        }

        notificationData = unityActivity.getIntent().getStringExtra("gameData");
        Log.i(TAG, "NOTIFICATION ACTION: " + notificationData);
        unityActivity.getIntent().removeExtra("gameData");
    }

    /**
     * Same pattern as fetchNotificationData, applied to the notification_type extra.
     */
    private void fetchSwipedNotification() {
        if (!isIntentValid()) {
            return;
        }

        if (!unityActivity.getIntent().hasExtra("notification_type")) {
            return;
        }

        swipedNotification = unityActivity.getIntent().getStringExtra("notification_type");
        unityActivity.getIntent().removeExtra("notification_type");
    }

    /**
     * Reads nothing from the intent; referal is filled only by the install referrer callback, so
     * this method just logs its current value.
     */
    private void fetchReferal() {
        Log.i(TAG, "DeeplinkPlugin fetchReferal");
        if (!isIntentValid()) {
            return;
        }
        Log.i(TAG, "DeeplinkPlugin fetchReferal referal: " + referal);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established.
                try {
                    referal = referrerClient.getInstallReferrer().getInstallReferrer();
                    Uri referrerUri = Uri.parse("http://referrer/?" + referal);
                    DeeplinkAction act = new DeeplinkAction(referrerUri, "referrer");
                    actions.put("referrer", act);
                    Log.w(TAG, "InstallReferrer supported referrer: " + referal);
                    referrerClient.endConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                Log.w(TAG, "InstallReferrer not supported");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                Log.w(TAG, "Unable to connect to the service");
                break;
            default:
                Log.w(TAG, "responseCode not found.");
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * Hands Adjust the link stored by the static setUriData, which is null if setUriData was never
     * called.
     */
    public void sendDeferredLinkToAdjust() {
        Adjust.appWillOpenUrl(uriData);
    }

    public static void setUriData(Uri data) {
        uriData = data;
    }

    /**
     * Returns the JSON of the first action not yet processed, or "" when none is pending. HashMap
     * iteration order is unspecified, so when several sources are pending, which one comes first
     * is not defined. Reading does not mark the action, so the same one keeps coming back until
     * notifyConsumed is called.
     */
    public String getAction() {
        for (Map.Entry<String, DeeplinkAction> action : actions.entrySet()) {
            if (action.getValue().isProcessed()) {
                continue;
            }
            Log.i(TAG, "DeeplinkPlugin getAction: " + action.getValue().getAsJson());
            return action.getValue().getAsJson();
        }
        Log.i(TAG, "DeeplinkPlugin getAction: None");
        return "";
    }

    /**
     * Marks the action for the given source as processed. For "referrer" it also saves
     * referrer_processed, so later launches skip the referrer connection in onCreate. Unknown
     * identifiers are logged and ignored.
     */
    public void notifyConsumed(String identifier) {
        Log.i(TAG, "DeeplinkPlugin notifyConsumed for identifier " + identifier);
        DeeplinkAction act = actions.get(identifier);
        if (act == null) {
            Log.i(TAG, "DeeplinkPlugin notifyConsumed: Action was null");
            return;
        }

        if (identifier.equals("referrer")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(unityActivity.getApplicationContext());
            sp.edit().putBoolean("referrer_processed", true).apply();
        }

        act.setProcessed(true);
        Log.i(TAG, "DeeplinkPlugin notifyConsumed finished");
    }

    /**
     * One-shot read: returns the stored value and clears it to null, so a second call returns null
     * rather than "". Before any notification arrives, it returns the initial "".
     */
    public String getNotificationData() {
        String temp = notificationData;
        notificationData = null;
        Log.i(TAG, "DeeplinkPlugin getNotificationData " + temp);
        return temp;
    }

    /**
     * Same one-shot read as getNotificationData, for the notification_type value.
     */
    public String getSwipedNotification() {
        String temp = swipedNotification;
        swipedNotification = null;
        return temp;
    }

    /**
     * Falls back to the static installReferrer when no referral came from the Play Store.
     */
    public String getReferal() {
        if (referal == null || referal.isEmpty()) {
            return installReferrer;
        }
        return referal;
    }

    public static void setInstallReferrer(String referrer) {
        installReferrer = referrer;
    }

    /**
     * Always returns an empty string.
     */
    public String getActionParameters() {
        return "";
    }

}

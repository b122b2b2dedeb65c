package com.renbevo.plugins.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.HelpshiftUnity;
import com.renbevo.plugins.LocalNotificationsPlugin;

import java.util.Map;

/**
 * Push message service for Google Firebase Cloud Messaging. Displays notifications when receiving
 * push notifications.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FcmMessagingService";

    /**
     * Called when message is received. Creates a notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Filter out notifications if the player has turned them off
        final Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        boolean shouldSuppressNotification = !preferences.getBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, true);

        if (shouldSuppressNotification) {
            return;
        }

        try {

            // send fetched notification data off to Helpshift
            Map<String, String> data = remoteMessage.getData();
            String origin = data.get("origin");
            if (origin != null && origin.equals("helpshift")) {
                Log.d(TAG, "Got Helpshift push notification");
                HelpshiftUnity.handlePush(this, remoteMessage.getData());
                return;
            }

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // convert message data into native Android data object
            Data inputData = createInputData(remoteMessage.getData());

            // build work request
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FcmWorker.class)
                    .setInputData(inputData)
                    .build();

            // enqueue work
            WorkManager.getInstance()
                    .beginWith(workRequest)
                    .enqueue();
        }

        catch(Exception e){

            Log.w(TAG, "exception while posting notification");
        }
    }

    private Data createInputData(Map<String, String> map) {
        final Data.Builder builder = new Data.Builder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.putString(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}

/*
 * Runs as a WorkManager job that posts one local notification built from the job's input Data.
 * doWork checks an enabled flag in SharedPreferences named after the package, then hands the input
 * to scheduleNotification. That method reads the string fields, downloads an optional picture and
 * picks a channel on Android 8 and later. It then points the tap and button PendingIntents either
 * at a URL view or at the Unity player activity. The numeric type serves as both the notification
 * id and a PendingIntent request code, so a later job with the same type replaces the earlier
 * notification.
 */
package com.renbevo.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.matchasaucellc.word.search.android.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NotificationWorker extends Worker {

    private static final String TAG = "NotificationWorker";
    /**
     * Channel id used when priority is 0 or below; createNotificationChannel gives it default
     * importance.
     */
    private static final String CHANNEL_DEFAULT = "slc_channel_01";
    /**
     * Channel id used when priority is positive; createNotificationChannel gives it high
     * importance and the name Alarms.
     */
    private static final String CHANNEL_HIGH = "slc_channel_02";

    public NotificationWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");
        Context context = getApplicationContext();
        String preferenceName = context.getPackageName();
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // The flag is read with a default of true, so notifications are posted until the plugin
        // stores false under this key.
        if (preferences.getBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, true)) {
            scheduleNotification(getInputData());
        }
        // Success is returned even when notifications are disabled or posting was abandoned after
        // a caught exception, so WorkManager does not retry the job.
        return ListenableWorker.Result.success();
    }

    // Notification ids strictly between 9000 and 9150 are collect notifications.
    private boolean isCollectAction(int type) {
        // Example: 9000 and 9150 give false, while 9001 and 9149 give true.
        return type > 9000 && type < 9150;
    }

    private boolean isInstallRecaptureAction(String type) {
        // Exact string match, so notification_type must be present and equal to "14" to take the
        // install branch.
        return type.equals("14");
    }

    private void scheduleNotification(Data data) {
        Log.w(TAG, "Started posting the notification");
        Context context = getApplicationContext();
        
        // type becomes the id passed to notify and the request code of the open-game
        // PendingIntent. type and priority arrive as strings and must parse as ints.
        int type = Integer.parseInt(data.getString("type"));
        String title = data.getString("title");
        String message = data.getString("message");
        String notificationType = data.getString("notification_type");
        String collectAction = data.getString("locCollectText");
        String dismissAction = data.getString("locIgnoreText");
        int priority = Integer.parseInt(data.getString("priority"));
        String gameData = data.getString("gameData");
        Bitmap bigImage = null;

        // The image is downloaded on this worker thread before the notification is built. A failed
        // download leaves bigImage null, and the notification goes out without a picture.
        String imageUrl = data.getString("image");
        if (imageUrl != null) {
            bigImage = getImageFromUrl(imageUrl);
        }
        
        String UNITYPLAYER_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

        // For a package a.b this gives a.b.intent.localNotification, which is set as the action of
        // every intent aimed at the Unity activity.
        String className = context.getPackageName() + ".intent.localNotification";

        boolean shouldHandleCollect = isCollectAction(type);
        boolean shouldHandleInstall = isInstallRecaptureAction(notificationType);
        // The collect icon is the default large icon; a downloaded picture replaces it further
        // down.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.android_notification_icon)
                .setContentTitle( title )
                .setLargeIcon( BitmapFactory.decodeResource(context.getResources(), R.drawable.android_collect_icon) )
                .setColor(context.getResources().getColor(R.color.notification_icon_background))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                ;
        // The notification is removed when the user taps it.
        mBuilder.setAutoCancel(true);

        String channelId = "";
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; on older versions the builder priority set below
        // decides how the notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called on every post. Creating a channel whose id already exists does not reset
            // settings the user changed for it.
            channelId = createNotificationChannel(mNotificationManager, priority);
            mBuilder.setChannelId(channelId);
        }

        // Any exception inside is logged and the notification is dropped. This covers gameData
        // that is not JSON, a missing url key, or the Unity activity class not being found.
        try {
            PendingIntent contentIntent;
            if (shouldHandleInstall) {
                // gameData must be a JSON object with a string url, which the tap opens through
                // ACTION_VIEW.
                JSONObject gameJSON = new JSONObject(gameData);
                
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                String replacementUrl = gameJSON.getString("url");
                installIntent.setData(Uri.parse(replacementUrl));
                // Request code 0 is shared by every install notification. Install intents with
                // different URLs still stay apart, because the data URI is part of PendingIntent
                // matching.
                contentIntent = PendingIntent.getActivity(context, 0, installIntent, PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent( contentIntent );
            }
            else {
                // The activity class is looked up by name at runtime; a ClassNotFoundException
                // lands in the catch below.
                Intent openGameIntent = new Intent( context, Class.forName(UNITYPLAYER_ACTIVITY) );
                openGameIntent.setAction(className);
                openGameIntent.putExtra("notificationId", type);
                openGameIntent.putExtra("notification_type", notificationType);

                if (gameData != null) {
                    openGameIntent.putExtra("gameData", gameData);
                }

                // The extra must be in place before the PendingIntent copies the intent.
                if (shouldHandleCollect) {
                    openGameIntent.putExtra("localNotificationAction", "collect");
                }

                // Using type as the request code keeps each notification's open intent separate,
                // since PendingIntent matching ignores extras. Without FLAG_UPDATE_CURRENT, an
                // existing PendingIntent with the same code and intent keeps its old extras.
                contentIntent = PendingIntent.getActivity(context, type, openGameIntent, PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent( contentIntent );
                if (shouldHandleCollect) {
                    Intent launchIntent = new Intent( context, Class.forName(UNITYPLAYER_ACTIVITY));
                    launchIntent.setAction(className);
                    launchIntent.putExtra("notificationId", type);
                    launchIntent.putExtra("localNotificationAction", "dissmis");
                    // Clears the activity's existing task and starts it in a new one when the
                    // dismiss button is pressed.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // type + 1 keeps this intent apart from the collect intent; for type 9001 the
                    // collect intent uses 9001 and this one 9002.
                    PendingIntent ignoreIntent = PendingIntent.getActivity(context, type + 1, launchIntent, PendingIntent.FLAG_IMMUTABLE);

                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    // Buttons appear in the order added: dismiss first, then collect, which reuses
                    // the tap intent.
                    mBuilder.addAction(R.drawable.android_dismiss_icon, dismissAction, ignoreIntent);
                    mBuilder.addAction(R.drawable.android_collect_icon, collectAction, contentIntent);
                }
                else if (priority > 0) {
                    mBuilder.setPriority( NotificationCompat.PRIORITY_MAX );
                    mBuilder.setVibrate(new long[] {1000L});
                }
                else {
                    mBuilder.setPriority( NotificationCompat.PRIORITY_DEFAULT );
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Exception when trying to post notification", e);
            return;
        }

        // A picture replaces the large icon, shows as an expanded big picture and raises priority
        // to max, even when priority was 0. bigLargeIcon(null) hides the large icon while
        // expanded.
        if (bigImage != null) {
            mBuilder.setLargeIcon( bigImage );
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigImage)
                    .bigLargeIcon(null));
            mBuilder.setPriority( NotificationCompat.PRIORITY_MAX );
        }

        // Posting with an id already on screen updates that notification instead of adding
        // another.
        mNotificationManager.notify(type, mBuilder.build());
        Log.w(TAG, "Finished posting the notification with id " + type);
    }

    /**
     * Blocking HTTP fetch. It returns null when the URL is malformed, the request fails, or
     * decodeStream cannot read the bytes as an image. The stream is closed before the finally
     * block disconnects.
     */
    private Bitmap getImageFromUrl(String url) {
        try {
            URL imageURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)imageURL.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Exception while trying to parse " + url + " as an image: " + e.toString() + " :: " + e.getStackTrace());
            return null;
        }
    }

    /**
     * Example: priority 1 selects CHANNEL_HIGH with IMPORTANCE_HIGH, while priority 0 or -1
     * selects CHANNEL_DEFAULT. On Android 8 and later, channel importance rather than builder
     * priority governs how the notification is shown.
     */
    private String createNotificationChannel(NotificationManager mNotificationManager, int priority) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String channelId = CHANNEL_DEFAULT;
        CharSequence name = "Default";
        if (priority > 0) {
            channelId = CHANNEL_HIGH;
            importance = NotificationManager.IMPORTANCE_HIGH;
            name = "Alarms";
        }

        NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
        mNotificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }
}

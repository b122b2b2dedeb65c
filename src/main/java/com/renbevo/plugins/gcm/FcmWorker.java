/*
 * Builds and shows a system notification from push data handed over as WorkManager input. doWork
 * passes the input Data to schedulePushNotification, which reads the title, message, gameData,
 * image and priority keys and may download an image. On Android O and later it picks a
 * notification channel by priority, then posts the notification with an intent that opens the
 * Unity activity. Helpshift-origin pushes, and silent pushes without text, are dropped without a
 * notification.
 */
package com.renbevo.plugins.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.matchasaucellc.word.search.android.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FcmWorker extends Worker {

    private static final String TAG = "FcmWorker";
    private static final String CHANNEL_DEFAULT = "slc_channel_01";
    private static final String CHANNEL_HIGH = "slc_channel_02";

    public FcmWorker(@NonNull Context context, @NonNull WorkerParameters params) {

        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.d(TAG, "Performing long running task in scheduled job");

        Data inputData = getInputData();

        schedulePushNotification(inputData);

        // Reports success once schedulePushNotification returns, whether or not a notification was
        // posted, so WorkManager does not retry the job.
        return Result.success();
    }


    private void schedulePushNotification(Data extras) {

        final Context context = getApplicationContext();

        // Helpshift pushes are handled elsewhere.
        String origin = extras.getString("origin");

        if (origin != null && origin.equals("helpshift")) {
            return;
        }

        String title = extras.getString("title");
        String text = extras.getString("message");
        String gameData = extras.getString("gameData");
        String imageUrl = extras.getString("image");
        String priorityStr = extras.getString("priority");

        // Priority defaults to 1 when absent, which counts as high: any value above 0 selects the
        // high channel and maximum priority below.
        int priority = 1;

        if (priorityStr != null) {

            priority = Integer.parseInt(priorityStr);
        }

        // Random id in 4000..4449. It is also the PendingIntent request code, so separate
        // notifications usually neither replace each other nor share one intent's extras.
        int notificationId = 4000 + (int) (Math.random() * 450);

        if (title == null || title.isEmpty()) {
            title = context.getResources().getString(R.string.game_name);
        }

        // Parsed from a string, so only "true" in any letter case counts; a missing key gives
        // false.
        final boolean isSilent = Boolean.parseBoolean(extras.getString("silent_notification"));

        // This is a silent notification, skip displaying notification.
        if (text == null && isSilent) {
            // A silent push that carries text is still shown.
            return;
        }

        try {

            // The activity class is looked up by name at run time; if it cannot be loaded, the
            // catch below logs it and no notification is posted.
            Intent activityIntent = new Intent(context, Class.forName("com.unity3d.player.UnityPlayerActivity"));

            if (gameData != null) {

                activityIntent.putExtra("gameData", gameData);
            }

            Bitmap bigImage = null;

            if (imageUrl != null) {

                bigImage = getImageFromUrl(imageUrl);
            }

            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, activityIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            // This stays the large icon unless an image was downloaded, in which case the image
            // replaces it below.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_collect_icon);

            int iconBackgroundColor = context.getResources().getColor(R.color.notification_icon_background);

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.android_notification_icon)
                .setLargeIcon(bitmap)
                .setColor(iconBackgroundColor)
                .setSound(notificationSound)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setContentText(text);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Notifications with an image are always treated as high priority.
                if (bigImage != null) {
                    // Value 3 is above 0, so the high channel is chosen.
                    priority = 3;
                }

                // Only on Android O and later; earlier versions get no channel and rely on the
                // priority set below.
                String channelId = createNotificationChannel(notificationManager, priority);

                builder.setChannelId(channelId);
            }

            if (title != null) {
                builder.setContentTitle(title);
            }

            if (bigImage != null) {

                builder.setLargeIcon(bigImage);

                // bigLargeIcon(null) hides the large icon while the picture is expanded. An image
                // also forces maximum priority even when priority is 0 or less.
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bigImage)
                        .bigLargeIcon(null))
                        .setPriority(NotificationCompat.PRIORITY_MAX);
            }

            // High priority notifications are pushed to top and trigger a sound and vibrate.
            if (priority > 0) {

                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setVibrate(new long[]{1000});
            }

            builder.setContentIntent(contentIntent);

            notificationManager.notify(notificationId, builder.build());


        } catch(Exception e){

            Log.w(TAG, "Exception found " + e.toString() + " :: " + e.getStackTrace());
        }

    }

    /**
     * Downloads synchronously on the worker thread. Returns null on any exception, or when the
     * bytes cannot be decoded as an image.
     */
    private Bitmap getImageFromUrl(String imageUrl) {
        Bitmap bitmap = null;

        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception while trying to parse " + imageUrl + " as an image: " + e.toString() + " :: " + e.getStackTrace());
        }

        return bitmap;
    }

    private String createNotificationChannel(NotificationManager manager, int priority) {

        String channelId = CHANNEL_DEFAULT;
        String title = "Default";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        if (priority > 0) {

            channelId = CHANNEL_HIGH;
            title = "Alarms";
            importance = NotificationManager.IMPORTANCE_HIGH;
        }

        NotificationChannel channel = new NotificationChannel(channelId, title, importance);
        // Runs for every notification; registering a channel id that already exists does not
        // create a second channel.
        manager.createNotificationChannel(channel);

        return channelId;
    }
}

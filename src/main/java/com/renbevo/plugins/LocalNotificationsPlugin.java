package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

/**
 * Singleton that schedules local notifications as WorkManager work, tagged by notification type.
 */
public class LocalNotificationsPlugin extends UnityPlugin
{
    /*
     * List of variables that define how notifications work.
     */

    protected static String TAG = "GB: LocalNotifications";
    private static LocalNotificationsPlugin instance;
    private String locCollectText;
    private String locIgnoreText;

    /**
     * Starts true in every process. Disabling blocks only future posts and does not cancel work
     * already queued.
     */
    private static boolean notificationsEnabled = true;
    /**
     * Upper bound of the random offset added in processType, giving offsets 0 to 19.
     */
    private static final int notificationsToCancel = 20;
    public static int singleInstancedMax = 9003;
    public static String NOTIFICATIONS_ENABLED_PREF = "NOTIFICATIONS_ENABLED_PREF";
    private Context theContext;



    // ------------------------------------------------------------------------------------
    // SINGLETON SECTION
    // ------------------------------------------------------------------------------------
    public static LocalNotificationsPlugin instance()
    {
        if (instance == null)
        {
            instance = new LocalNotificationsPlugin();
        }
        return instance;
    }

    private LocalNotificationsPlugin()
    {
    }

    // ------------------------------------------------------------------------------------
    // Setup
    // ------------------------------------------------------------------------------------

    @Override
    public void onCreate(Activity activity, UnityPlayer player)
    {
        super.onCreate(activity, player);
        // enableNotifications and disableNotifications use this context, so they must run after
        // onCreate.
        instance.setTheContext(getRootContext());

    }

    public void initLocText(String collect, String ignore)
    {
        locCollectText = collect;
        locIgnoreText = ignore;
    }

    /**
     * Schedules a notification through WorkManager.
     *
     * @param notificationID    - Notification type, also used for the work tag
     * @param title             - Notification title
     * @param message           - Notification text
     * @param delaySeconds      - Delay before showing notification
     * @param withInterval      - Is this a repeated notification
     * @param intervalSeconds   - Time between each repetition
     * @param gameData          - Extra game data passed to the notification
     * @param imgURL            - Image passed to the notification
     * @param priority          - Notification priority
     */
    public void postNotification(String notificationID, String title, String message, String delaySeconds, String withInterval, String intervalSeconds, String gameData, String imgURL, String priority)
    {
        // While disabled, calls are dropped rather than queued.
        if (!notificationsEnabled) return;

        // Log debug string
        Log.i(TAG, "postNotification: " + message);

        // Non-numeric strings throw NumberFormatException from this and the following parses.
        // Nothing here catches it.
        int delay = Integer.parseInt(delaySeconds);
        // For example, notificationID "7" gives a type between 7000 and 7019.
        int fixedActionId = processType(Integer.parseInt(notificationID));

        // Check if this notification is a repeated notification
        boolean repeatNotif = Boolean.parseBoolean(withInterval);
        // Seconds are converted to milliseconds, so "3600" gives 3,600,000. Int overflow starts
        // above 2,147,483 seconds. Repeat with an interval of 0 or less falls through to one-time
        // work.
        int interval = Integer.parseInt(intervalSeconds) * 1000; // Parse to milliseconds

        // Tag shared by all notifications of this type, used for cancelling
        String workTag = "actionName_" + notificationID;

        // Add parameters to WorkManager
        Data.Builder builder = new Data.Builder();
        // The tag uses the raw notificationID, not the randomized type, so cancelNotification with
        // the same ID reaches every request of that type.
        builder.putString("workTag", workTag);
        builder.putString("type", "" + fixedActionId);
        builder.putString("notification_type", notificationID);
        builder.putString("title", title);
        builder.putString("message", message);
        builder.putString("image", imgURL);
        builder.putString("locCollectText", locCollectText);
        builder.putString("locIgnoreText", locIgnoreText);
        builder.putString("priority",priority);
        builder.putBoolean("repeatNotif", repeatNotif);
        builder.putInt("interval", interval);
        // Only gameData is skipped when null. The other strings are stored as given.
        if (gameData != null) builder.putString("gameData", gameData);
        Data data = builder.build();

        // If its a repeated notification we need to enqueue an periodic work
        if (repeatNotif && interval > 0)
        {
            // Periodic notifications run only while the device is charging.
            Constraints constraints = new Constraints.Builder()
                    .setRequiresCharging(true)
                    .build();
            // WorkManager raises periodic intervals below its 15-minute minimum to that minimum.
            PeriodicWorkRequest periodicRequest =
                    new PeriodicWorkRequest
                            .Builder(NotificationWorker.class, interval, TimeUnit.MILLISECONDS)
                            .setInitialDelay(delay, TimeUnit.SECONDS)
                            .setConstraints(constraints)
                            .setInputData(data).addTag(workTag).build();

            // Each call enqueues new work, so posting the same ID twice schedules two requests.
            WorkManager.getInstance().enqueue(periodicRequest);
            Log.i(TAG, "periodicRequest: " + workTag + "d:" + delay + " i:" + interval);
        }

        // othwerwise enqueue a one time work request
        else
        {
            OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                    .setInitialDelay(delay, TimeUnit.SECONDS)
                    .setInputData(data)
                    .addTag(workTag).build();

            WorkManager.getInstance().enqueue(notificationWork);
            Log.i(TAG, "notificationWork: " + workTag + "d:" + delay);
        }
    }

    private int processType(int rawType)
    {
        // Math.random() is in [0, 1), so the offset is 0 to 19. A rawType of 7 gives 7000 to 7019.
        return rawType * 1000 + (int) (Math.random() * notificationsToCancel);
    }

    /**
     * Cancels all scheduled notifications of the given type. Only the type is used.
     *
     * @param type      of notification to be cancelled
     * @param title     unused
     * @param message   unused
     * @param repeats   unused
     */
    public void cancelNotification(String type, String title, String message, String repeats)
    {
        // Cancels pending and periodic work with this tag. Notifications already shown are not
        // dismissed here.
        String workTag = "actionName_" + type;
        Log.i(TAG, "cancel " + workTag);
        WorkManager.getInstance().cancelAllWorkByTag(workTag);
    }

    /**
     * Disables notifications and saves the setting.
     */
    public void disableNotifications()
    {
        // Already scheduled work stays scheduled.
        notificationsEnabled = false;
        Log.i(TAG, "Disabling all notifications");

        // Save that notifications are disabled
        SharedPreferences settings = theContext.getSharedPreferences(theContext.getPackageName(), Context.MODE_PRIVATE);
        // The setting is stored in private preferences named after the package. commit writes
        // synchronously on the calling thread.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NOTIFICATIONS_ENABLED_PREF, false);
        editor.commit();
        Log.i(TAG, "Finished disabling all notifications");
    }

    /**
     * Enable previously disabled notifications.
     */
    public void enableNotifications()
    {
        notificationsEnabled = true;
        // Save that notifications are enabled
        SharedPreferences settings = theContext.getSharedPreferences(theContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NOTIFICATIONS_ENABLED_PREF, true);
        editor.commit();
        Log.i(TAG, "Enabling all notifications");
    }

    private void setTheContext(Context theContext)
    {
        this.theContext = theContext;
    }

    // ------------------------------------------------------------------------------------

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onPause()
    {
    }

}

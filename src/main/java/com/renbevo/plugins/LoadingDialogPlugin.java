/*
 * Shows a native loading overlay with a frame animation on top of the Unity player view and
 * removes it on request. onCreate inflates the layout and tags its root so RemoveView can find it
 * later. It adds the root to the player on the UI thread, then looks up the image view and starts
 * its AnimationDrawable from a posted task. RemoveView and ShowImageView make their view changes
 * on the UI thread and rely on onCreate having run first.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.matchasaucellc.word.search.android.resources.R;
import com.unity3d.player.UnityPlayer;

public class LoadingDialogPlugin extends UnityPlugin
{
    private static LoadingDialogPlugin instance;
    private String gameObjectName = "NativeCallbacks";

    private boolean hideForThisGame = false;
    private boolean hideLoadingAnimation = false;
    private ImageView imageView;
    AnimationDrawable animacion;
    private SharedPreferences sharedpreferences;

    private LoadingDialogPlugin()
    {
        TAG = "LoadingDialog";
    }

    public static LoadingDialogPlugin instance()
    {
        if (instance == null)
        {
            instance = new LoadingDialogPlugin();
        }
        return instance;
    }

    @Override
    public void onCreate(Activity activity, UnityPlayer player)
    {
        super.onCreate(activity, player);

        try
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            View loadingDialogPlugin = inflater.inflate(R.layout.activity_loading_dialog, null);
            // The tag is the only way RemoveView finds this view again, because no field keeps a
            // reference to it.
            loadingDialogPlugin.setTag("loadingDialogView");

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // View hierarchy changes must run on the UI thread.
                    player.addView(loadingDialogPlugin);
                }
            });

            // Searches the activity's hierarchy, so the image is found only once the overlay above
            // has been added.
            imageView = activity.findViewById(R.id.imageView);

            // Get the image, which has been compiled to an AnimationDrawable object.
            animacion = (AnimationDrawable) imageView.getDrawable();

            // Start the animation (looped playback by default).
            imageView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs from the image view's queue on the UI thread, not inline during
                    // onCreate.
                    animacion.start();
                }
            });
        }
        catch (Exception ex)
        {
            // If the loading view can't be set up, hide it for this game.
            hideForThisGame = true;
            // A missing view or a drawable that is not an AnimationDrawable ends up here. The
            // overlay may already have been queued for adding.
            Log.w(TAG, "The loading animation could not be set up", ex);
        }

        Log.i("LoadingDialogPlugin", "...onCreate()");
    }

    /*
     * Removes the loading screen when requested to do so.
     */
    public void RemoveView()
    {
        // The lookup runs on the calling thread, before the removal is posted.
        final View loadingDialogPlugin = unityPlayer.getView().findViewWithTag("loadingDialogView");
        unityActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                unityPlayer.removeView(loadingDialogPlugin);
            }
        });
    }

    public void ShowImageView()
    {
        unityActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The image view is null if onCreate failed before finding the image, and the call
                // then does nothing.
                if (imageView != null) imageView.setVisibility(View.VISIBLE);
            }
        });
    }


    // Shows the loading animation image.
    public void ShowOnlyLoadAnim()
    {
        ShowImageView();

    }
}

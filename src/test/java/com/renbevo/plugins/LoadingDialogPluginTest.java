/*
 * Checks the loading overlay on the started game. After start, the image view's AnimationDrawable
 * is running. ShowImageView and ShowOnlyLoadAnim each make a hidden view visible again, and
 * RemoveView takes the view out of the layout.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.matchasaucellc.word.search.android.resources.R;
import com.renbevo.Game;
import com.renbevo.GameTestRunner;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameTestRunner.class)
public class LoadingDialogPluginTest {

    @Test
    public void overlayAnimatesOverThePlayerUntilRemoved() {
        UnityPlayerActivity activity = Game.start(null).get();
        ImageView image = activity.findViewById(R.id.imageView);
        assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());

        image.setVisibility(View.GONE);
        LoadingDialogPlugin.instance().ShowImageView();
        assertEquals(View.VISIBLE, image.getVisibility());
        image.setVisibility(View.GONE);
        LoadingDialogPlugin.instance().ShowOnlyLoadAnim();
        assertEquals(View.VISIBLE, image.getVisibility());

        LoadingDialogPlugin.instance().RemoveView();
        // The removal only shows after the main looper is idled, so it is posted there rather than
        // done inside the call.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.imageView));
    }
}

package com.renbevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.renbevo.plugins.DeeplinkPlugin;
import com.renbevo.plugins.DeviceProperties;
import com.renbevo.plugins.billing.BillingPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: Android launches the game's activity (with a VIEW link when
 * -Dlink=URI is given), then the game makes a few of its C# calls and prints what comes back.
 * Run with: mvn -q test -Dtest=GameExample [-Dlink=game://reward?coins=5]
 */
@RunWith(GameTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        String link = System.getProperty("link");
        Intent launch = link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();

        System.out.println("DeeplinkPlugin.getAction() -> " + DeeplinkPlugin.instance().getAction());
        System.out.println("DeviceProperties.getLocaleFromDevice() -> " + DeviceProperties.instance().getLocaleFromDevice());

        // The game's own Play Console key would go here; this run makes one.
        byte[] publicKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        BillingPlugin.instance().init(Base64.encodeToString(publicKey, Base64.NO_WRAP), "Store");
        shadowOf(Looper.getMainLooper()).idle();
        BillingPlugin.instance().purchaseProduct("Store", "coins_100");

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("UnitySendMessage: " + item.msg);
        }
    }
}

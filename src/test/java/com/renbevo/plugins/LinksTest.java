/*
 * Tests DeeplinkPlugin's pending action. Launch links, later VIEW intents, the install referrer
 * and deferred links each turn into one JSON string that getAction keeps returning until
 * notifyConsumed is called with that action's identifier. Links reach the game through Game.start
 * or newIntent, followed by pause and resume. The referrer test plays the store's side by
 * registering a package, a service and a binder with the Robolectric shadows.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.renbevo.Game;
import com.renbevo.GameTestRunner;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(GameTestRunner.class)
public class LinksTest {

    private final DeeplinkPlugin deeplinks = DeeplinkPlugin.instance();

    /**
     * Builds the VIEW intent that Android sends when a link is opened.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void launchLinkIsOfferedUntilConsumedThenTheNextOne() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.start(view("game://reward?coins=5&box=gold"));
        String reward = "{\"identifier\":\"native\",\"action\":\"reward\",\"parameters\":{\"coins\":\"5\",\"box\":\"gold\"},\"processed\": false}";
        assertEquals(reward, deeplinks.getAction());
        // A pause and resume neither clears nor replaces the pending action.
        game.pause().resume();
        assertEquals(reward, deeplinks.getAction());

        // A second link before the first is consumed is dropped.
        game.newIntent(view("game://shop")).pause().resume();
        assertEquals(reward, deeplinks.getAction());

        // An identifier that does not match the pending action leaves it in place; links from
        // intents carry "native".
        deeplinks.notifyConsumed("unknown");
        assertEquals(reward, deeplinks.getAction());
        deeplinks.notifyConsumed("native");
        // Once consumed, getAction returns an empty string, not null.
        assertEquals("", deeplinks.getAction());

        game.newIntent(view("game://shop?tab=gems")).pause().resume();
        assertEquals("{\"identifier\":\"native\",\"action\":\"shop\",\"parameters\":{\"tab\":\"gems\"},\"processed\": false}",
                deeplinks.getAction());

        // Quotes and backslashes in a link stay text in the JSON.
        deeplinks.notifyConsumed("native");
        // Percent-decoding turns %22 into a quote and %5C into a backslash, so msg becomes "hi"\
        // and a parameter is named q". Parsing with JSONObject proves both are escaped.
        game.newIntent(view("game://say?msg=%22hi%22%5C&q%22=1")).pause().resume();
        JSONObject parameters = new JSONObject(deeplinks.getAction()).getJSONObject("parameters");
        assertEquals("\"hi\"\\", parameters.getString("msg"));
        assertEquals("1", parameters.getString("q\""));
    }

    @Test
    public void referrerIsAskedAtStartUntilConsumed() throws Exception {
        Game.start(null);
        // With no store package installed, the start logs the unsupported message exactly once.
        assertEquals(1, ShadowLog.getLogsForTag(deeplinks.TAG).stream()
                .filter(log -> log.msg.equals("InstallReferrer not supported")).count());
        // With no referrer from the Play Store, the one handed in is returned.
        DeeplinkPlugin.setInstallReferrer("utm_source=store");
        assertEquals("utm_source=store", deeplinks.getReferal());

        // Play the Play Store's side: its package and its install referrer service.
        PackageInfo store = new PackageInfo();
        // The package, the service component and an intent filter for the bind action are all
        // registered so the bind intent resolves.
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        String bind = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind));
        // Binding to the service returns this stub, whose override answers with a Bundle holding
        // install_referrer.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=ads&utm_campaign=spring");
                        return details;
                    }
                });
        Game.start(null);
        // The bind and the referrer answer are delivered on the main looper, so it is idled before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        // The store's referrer replaces the one handed in earlier, and its query pairs become the
        // parameters of a "referrer" action.
        assertEquals("utm_source=ads&utm_campaign=spring", deeplinks.getReferal());
        assertEquals("{\"identifier\":\"referrer\",\"action\":\"referrer\",\"parameters\":{\"utm_source\":\"ads\",\"utm_campaign\":\"spring\"},\"processed\": false}",
                deeplinks.getAction());

        // Consumed: the next launch does not ask again, so no new referrer action comes.
        deeplinks.notifyConsumed("referrer");
        Game.start(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", deeplinks.getAction());
    }

    @Test
    public void deferredLinksComeBackAndReachAdjust() {
        Game.start(null);
        Uri link = Uri.parse("game://gift?id=7");
        // The identifier passed in becomes the action's identifier; action and parameters come
        // from the link as they do for intents.
        deeplinks.setDeferredLink(link, "facebookDeferred");
        assertEquals("{\"identifier\":\"facebookDeferred\",\"action\":\"gift\",\"parameters\":{\"id\":\"7\"},\"processed\": false}",
                deeplinks.getAction());
        DeeplinkPlugin.setUriData(link);
        // Only checks that this call completes without throwing once the link is set through
        // setUriData.
        deeplinks.sendDeferredLinkToAdjust();
    }

    @Test
    public void facebookLinksRunOnlyUpToSdk26AndShareBuildsItsContent() {
        Game.start(null);
        // The start does not log InitAppLinkCallBack on the SDK level this test runs at.
        assertTrue(ShadowLog.getLogsForTag("GB: FacebookPlugin").stream().noneMatch(log -> log.msg.equals("InitAppLinkCallBack")));
        assertTrue(FacebookPlugin.instance().shareDialog("Social", "https://example.com/game", "https://example.com/icon.png"));
        assertFalse(FacebookPlugin.instance().messageDialog("Social", "https://example.com/game", "https://example.com/icon.png"));
    }
}

/*
 * Tests for the device-facing plug-ins: DeviceProperties, DeviceIdPlugin, AdIdPlugin and
 * ModelFilter. The tests shape the Robolectric device first: memory info, default locale, secure
 * settings, installed packages and Build fields. They then read the plug-ins' getters, changing
 * that state between calls where a result should follow it.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.renbevo.Game;
import com.renbevo.GameTestRunner;
import com.renbevo.helpers.ModelFilter;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(GameTestRunner.class)
public class DevicePluginsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void localeMemoryAndRootChecks() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Worked numbers: 1,500,000,000 / 1,048,576 = 1430.511… and 4,000,000,000 / 1,048,576 =
        // 3814.697…. The expected "1430.51" and "3814.69" match these cut, not rounded, to two
        // decimals.
        memory.availMem = 1_500_000_000L;
        memory.totalMem = 4_000_000_000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // A locale that writes a decimal comma: the game still gets a dot.
        Locale.setDefault(Locale.GERMANY);
        Game.start(null);
        DeviceProperties device = DeviceProperties.instance();

        assertEquals("de-DE", device.getLocaleFromDevice());
        Locale.setDefault(new Locale("fr"));
        // The default locale is changed after Game.start and the result follows it. A
        // language-only locale gives just the language, with no region part.
        assertEquals("fr", device.getLocaleFromDevice());
        assertEquals("1430.51", device.getFreeMemory());
        assertEquals("3814.69", device.getMaxMemory());

        assertFalse(device.isDeviceRooted());
        // The only change between the two root checks is the "test-keys" entry added to
        // Build.TAGS.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        assertTrue(device.isDeviceRooted());
    }

    @Test
    public void deviceIdsAndEmulatorPackages() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Game.start(null);
        DeviceIdPlugin ids = DeviceIdPlugin.instance();
        assertEquals("a1b2c3d4e5f60718", ids.getDeviceId());
        assertEquals("35", ids.getAndroidVersion());
        assertEquals("1.0", ids.getVersionCode());
        // Compared with what the shadowed WifiManager reports, not with a fixed string.
        assertEquals(((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress(), ids.getMacAddress());
        assertEquals("US", ids.getCountry());
        assertEquals("US", ids.getCountryFromLocale());
        assertFalse(ids.isEmulator());

        PackageInfo bluestacks = new PackageInfo();
        bluestacks.packageName = "com.bluestacks";
        shadowOf(app.getPackageManager()).installPackage(bluestacks);
        // The emulator check only reports true after the package is installed and the game is
        // started again.
        Game.start(null);
        assertTrue(ids.isEmulator());
    }

    @Test
    public void advertisingIdStaysEmptyWithoutPlayServices() throws Exception {
        Game.start(null);
        // The advertising-id lookup answers asynchronously, so the main looper is run until
        // AdIdPlugin has logged. Without Play services the log holds the error and the id stays an
        // empty string.
        Game.await(() -> !ShadowLog.getLogsForTag("AdIdPlugin").isEmpty());
        assertEquals("There was an error retrieving the google ad id.", ShadowLog.getLogsForTag("AdIdPlugin").get(0).msg);
        assertEquals("", AdIdPlugin.instance().getGoogleAdId());
    }

    @Test
    public void modelFilterPicksTheActivityForListedModels() {
        String[] activities = {UnityPlayerActivity.class.getName()};
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "HTC One");
        // A listed model gets the class back only when the given name loads; an unloadable name
        // gives null, and so does a model that is not listed.
        assertSame(UnityPlayerActivity.class, ModelFilter.filterActivity(activities));
        assertNull(ModelFilter.filterActivity(new String[] {"com.example.Missing"}));
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel 8");
        assertNull(ModelFilter.filterActivity(activities));
    }
}

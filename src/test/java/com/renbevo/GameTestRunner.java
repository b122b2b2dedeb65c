/*
 * A Robolectric runner with two hooks. Before each test it turns on content-provider installation
 * in the sandbox's test environment. After each test it resets static state by reflection, then
 * hands back to Robolectric. Every class is looked up through the test method's own class loader,
 * which is the sandbox's loader, so the copies the test used are the ones reset.
 */
package com.renbevo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs a test as a device starts the game: the manifest's providers (WorkManager's and Firebase's
 * start) are created before the application. After each test the singletons that would outlive a
 * process are cleared (and the FileProvider's roots, which name the test's own folders), so the
 * next test starts the game anew.
 */
public class GameTestRunner extends RobolectricTestRunner {

    /**
     * Each class named here has every static field whose type is the class itself set to null. A
     * name that cannot be loaded makes afterTest throw.
     */
    private static final String[] SINGLETONS = {
            "com.renbevo.helpers.ActivityHelper",
            "com.renbevo.plugins.AdIdPlugin",
            "com.renbevo.plugins.AppIndexingPlugin",
            "com.renbevo.plugins.DeeplinkPlugin",
            "com.renbevo.plugins.DeviceIdPlugin",
            "com.renbevo.plugins.DeviceProperties",
            "com.renbevo.plugins.FacebookPlugin",
            "com.renbevo.plugins.InstalledAppsPlugin",
            "com.renbevo.plugins.IntentPlugin",
            "com.renbevo.plugins.LoadingDialogPlugin",
            "com.renbevo.plugins.LocalNotificationsPlugin",
            "com.renbevo.plugins.SharePlugin",
            "com.renbevo.plugins.billing.BillingPlugin",
            "com.renbevo.plugins.billing.BillingManager",
            "com.renbevo.plugins.gcm.RemoteNotificationPlugin",
            "androidx.startup.AppInitializer",
            "androidx.work.impl.WorkManagerImpl",
            "com.google.firebase.messaging.FirebaseMessaging",
    };

    public GameTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // The environment is only held as an Object here, so the setter is found by reflection on
        // its runtime class. It must run before super.beforeTest, which sets up the test's
        // application, so the providers exist when the application is created.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
        try {
            for (String name : SINGLETONS) {
                // initialize=false looks the class up without running its static initializer just
                // to clear it.
                Class<?> singleton = Class.forName(name, false, loader);
                for (Field field : singleton.getDeclaredFields()) {
                    // Only fields typed exactly as the declaring class are cleared; other statics
                    // keep their values.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                        setStatic(field, null);
                    }
                }
            }
            // This field is not typed as FirebaseMessaging, so the loop above misses it and it is
            // cleared by name.
            setStatic(Class.forName("com.google.firebase.messaging.FirebaseMessaging", false, loader).getDeclaredField("store"), null);
            // Put back to true, so a test that switched notifications off does not leave them off
            // for the next test.
            setStatic(Class.forName("com.renbevo.plugins.LocalNotificationsPlugin", false, loader).getDeclaredField("notificationsEnabled"), true);
            Field fileRoots = Class.forName("androidx.core.content.FileProvider", false, loader).getDeclaredField("sCache");
            fileRoots.setAccessible(true);
            ((Map<?, ?>) fileRoots.get(null)).clear();
            // Drops the FirebaseApp instances made during the test, so the next test's start can
            // create them again.
            Class.forName("com.google.firebase.FirebaseApp", true, loader).getMethod("clearInstancesForTest").invoke(null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field or class fails the run here instead of letting state leak
            // into the next test.
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    /**
     * setAccessible lets private fields be written as well.
     */
    private static void setStatic(Field field, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(null, value);
    }
}

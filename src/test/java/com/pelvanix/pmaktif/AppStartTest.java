/*
 * Starts the app the way Android does and checks the SDK settings made by the Application's
 * onCreate. Robolectric creates the manifest's Application before each test. The first test
 * resolves the launcher activity through the package manager and brings it fully up. The second
 * swaps in another Application class through @Config to check its landing activity.
 */
package com.pelvanix.pmaktif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app starts as Android starts it: the manifest's Application, then the launcher activity.
 * Also the README's start command, which prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationInitsTheSdkAndTheSplashActivityOpens() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PMAktifApplication);
        // The launcher is found from the manifest rather than named, so the test follows whatever
        // activity the manifest marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelvanix.pmaktif");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible, which the isShown check
        // at the end relies on.
        Activity shown = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("SDK initialised: partnerName=" + InsiderConfig.partnerName
                + ", landing activity=" + InsiderConfig.redirectActivity.getSimpleName()
                + ", splash activity=" + InsiderConfig.splashActivity.getSimpleName()
                + ", activity theme=" + Insider.activityTheme);
        System.out.println("Activity shown: " + shown.getClass().getName());
        assertEquals("examplepartner", InsiderConfig.partnerName);
        assertEquals(SplashActivity.class, InsiderConfig.redirectActivity);
        assertEquals(SplashActivity.class, InsiderConfig.splashActivity);
        // Zero would mean no theme resource was set.
        assertTrue(Insider.activityTheme != 0);
        assertEquals(SplashActivity.class, shown.getClass());
        assertTrue(shown.getWindow().getDecorView().isShown());
    }

    @Test
    @Config(application = PushNotification.class)
    public void pushNotificationApplicationLandsOnMainActivity() {
        // PushNotification's own init points the landing activity at MainActivity instead of
        // SplashActivity.
        assertEquals(MainActivity.class, InsiderConfig.redirectActivity);
        assertEquals("examplepartner", InsiderConfig.partnerName);
    }
}

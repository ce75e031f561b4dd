/*
 * Robolectric tests of Insider. One checks that init with an empty partner logs an error and
 * leaves InsiderConfig untouched, and that valid values are then applied. The other tags events,
 * an attribute and an exception, stops an activity, and reads the session and error requests
 * caught by a BackendServer.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import backend.BackendServer;

import com.pelvanix.pmaktif.MainActivity;
import com.pelvanix.pmaktif.SplashActivity;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InsiderTest {
    private BackendServer backend;

    @After
    public void tearDown() {
        // The first test switches logging on; it is switched off here so later tests start quiet.
        InsiderConfig.loggingEnabled = false;
        if (backend != null) {
            backend.stop();
        }
    }

    private static boolean logged(String name, int level) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches the logger's tag form, e.g. "[INSIDER][init]", together with the exact log
            // level.
            if (item.tag.equals("[INSIDER][" + name + "]") && item.type == level) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initSetsTheSdkUpAndRefusesEmptyValues() {
        Application application = RuntimeEnvironment.getApplication();
        InsiderConfig.loggingEnabled = true;
        Insider.Instance.init(application, "", "sender", MainActivity.class, false, 0);
        assertTrue(logged("initEmptyValues", Log.ERROR));
        // Values set before this call must survive the refused init.
        assertEquals("examplepartner", InsiderConfig.partnerName);
        assertEquals(SplashActivity.class, InsiderConfig.redirectActivity);

        // Reset so that the assertion below proves init wrote the theme.
        Insider.activityTheme = 0;
        Insider.Instance.init(application, "shop", "sender", MainActivity.class, true, 0);
        assertTrue(logged("init", Log.INFO));
        assertEquals("shop", InsiderConfig.partnerName);
        assertEquals(MainActivity.class, InsiderConfig.redirectActivity);
        // A polling value of 0 leaves geofencing off, so no listener starts.
        assertEquals(false, InsiderConfig.geofenceEnabled);
        assertEquals(application.getApplicationInfo().theme, Insider.activityTheme);
    }

    @Test
    public void leavingTheForegroundSendsTheSession() throws Exception {
        backend = new BackendServer();
        Insider.Instance.tagEvent("opened");
        // A Double parameter, which the SDK types as Number.
        Insider.Instance.tagEventWithParameters("bought", Collections.singletonMap("price", (Object) 12.5));
        Insider.Instance.setCustomAttributeWithString("tier", "gold");
        Insider.Instance.putException(new IllegalStateException("broken"));

        // Creates, starts and resumes the activity, then stops it, which takes the started count
        // back to zero.
        Robolectric.buildActivity(MainActivity.class).setup().stop();

        BackendServer.Request stop = backend.take();
        assertEquals("/session_stop", stop.path);
        JSONObject session = new JSONObject(stop.body);
        assertEquals("examplepartner", session.getString("partner_name"));
        JSONArray events = session.getJSONArray("events");
        // Read from the end, so any events already in the array before this test do not shift the
        // indices.
        JSONObject bought = events.getJSONObject(events.length() - 1);
        assertEquals("bought", bought.getString("event_name"));
        JSONObject price = bought.getJSONArray("event_params").getJSONObject(0);
        assertEquals("Number", price.getString("type"));
        assertEquals(12.5, price.getDouble("value"), 0);
        assertEquals("opened", events.getJSONObject(events.length() - 2).getString("event_name"));
        JSONObject attribute = session.getJSONArray("attributes").getJSONObject(0);
        assertEquals("tier", attribute.getString("name"));
        assertEquals("gold", attribute.getString("value"));
        // Both timestamps come from now() moments apart, so a one-second delta is enough.
        assertEquals(bought.getDouble("timestamp"), attribute.getDouble("timestamp"), 1);

        // The error log is the second request; the exception appears in it by its toString text.
        BackendServer.Request errors = backend.take();
        assertEquals("/error_log", errors.path);
        assertTrue(errors.body.contains("broken"));
    }
}

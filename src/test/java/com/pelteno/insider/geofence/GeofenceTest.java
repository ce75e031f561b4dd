/*
 * Tests geofence fetching during Insider initialisation, and the sync rules of GeofenceDatabase.
 * The first test runs init twice against a local BackendServer. Without location permission,
 * nothing is fetched and no service starts. With permission, the device location is posted, the
 * answer is stored, and InsiderPollService is started to fetch again later. AsyncTasks run inline
 * and the main looper is idled so each step finishes before its checks. The second test calls
 * syncGeofences, markEntered and markExited directly and reads the table back as text through
 * rows.
 */
package com.pelteno.insider.geofence;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import backend.BackendServer;
import com.pelteno.insider.Insider;
import com.pelteno.insider.services.InsiderPollService;
import com.pelvanix.pmaktif.MainActivity;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private BackendServer server;

    /** The SDK makes its own Geocoder, so every Geocoder resolves one address. */
    @Implements(Geocoder.class)
    public static class OneAddress {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Any coordinates resolve to one empty address, so no real geocoding lookup is made.
            return List.of(new Address(Locale.ROOT));
        }
    }

    @After
    public void stopServer() {
        // Only the first test creates a server; in the second it stays null.
        if (server != null) server.stop();
    }

    private static String rows(GeofenceDatabase db) {
        // Each row is the identifier with the entered flag directly after it, then radius,
        // latitude and longitude. For example, shop0 150 41.0082 28.9784 is shop, not entered.
        return db.getAllGeofences().stream().map(g -> g.getIdentifier() + g.getEntered() + " " + g.getRadius()
                + " " + g.getLatitude() + " " + g.getLongitude()).collect(Collectors.joining(", "));
    }

    @Test
    @Config(shadows = OneAddress.class)
    public void geofencesAreFetchedWithThePermissionAndPolledUntilTheyCome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTasks run on the calling thread, so work started by init completes while the looper
        // is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new BackendServer();
        server.answer("/geofences", "{\"geofences\":[{\"identifier\":\"shop\",\"radius\":150,\"latitude\":41.0082,\"longitude\":28.9784}]}");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.0082);
        location.setLongitude(28.9784);
        // The simulated location is what the fetch sends as user_location.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        GeofenceDatabase db = new GeofenceDatabase(app);

        Insider.Instance.init(app, "partner", "sender", MainActivity.class, false, 15);
        shadowOf(getMainLooper()).idle();
        // Without ACCESS_FINE_LOCATION, init starts no service and stores no geofence.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", rows(db));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Insider.Instance.init(app, "partner", "sender", MainActivity.class, false, 15);
        shadowOf(getMainLooper()).idle();
        BackendServer.Request request = server.take();
        assertEquals("POST /geofences", request.method + " " + request.path);
        JSONObject body = new JSONObject(request.body);
        assertEquals("partner", body.getString("partner_name"));
        // The coordinates are sent as strings, not numbers.
        assertEquals("{\"latitude\":\"41.0082\",\"longitude\":\"28.9784\"}", body.getJSONObject("user_location").toString());
        assertEquals(InsiderPollService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("shop0 150 41.0082 28.9784", rows(db));

        // Runs the poll service's start command by hand; its return value is not checked.
        Robolectric.buildService(InsiderPollService.class).create().get().onStartCommand(null, 0, 1);
        // Primed after the first fetch, this answer is what the next poll receives, so mall
        // replaces shop.
        server.answer("/geofences", "{\"geofences\":[{\"identifier\":\"mall\",\"radius\":90,\"latitude\":41.1,\"longitude\":29.1}]}");
        // Advancing the main looper by fifteen minutes lets the service make its next geofences
        // request.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals("/geofences", server.take().path);
        assertEquals("mall0 90 41.1 29.1", rows(db));
        // After a further fifteen minutes, the poll service has been stopped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals(InsiderPollService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void syncMarksAndSweepsAndEntriesAreMarked() throws Exception {
        GeofenceDatabase db = new GeofenceDatabase(RuntimeEnvironment.getApplication());
        // Lenient JSON with unquoted keys and values; the coordinates come back as doubles, hence
        // 1.0 and 2.0 in rows.
        db.syncGeofences(new JSONArray("[{identifier:a,radius:10,latitude:1,longitude:2},{identifier:b,radius:20,latitude:3,longitude:4}]"));
        db.markEntered("a");
        // This sync keeps a with its old radius, position and entered flag, so an existing
        // identifier is not updated from new data. It drops b, which is missing from the array,
        // and adds c.
        db.syncGeofences(new JSONArray("[{identifier:a,radius:99,latitude:9,longitude:9},{identifier:c,radius:30,latitude:5,longitude:6}]"));
        assertEquals("a1 10 1.0 2.0, c0 30 5.0 6.0", rows(db));
        assertTrue(db.hasGeofence("c"));
        assertFalse(db.hasGeofence("b"));

        // a was entered, and unlike b it survives syncs that leave it out, including an empty one.
        // d has no radius or position, and no row appears for it.
        db.syncGeofences(new JSONArray());
        db.syncGeofences(new JSONArray("[{identifier:c,radius:30,latitude:5,longitude:6},{identifier:d}]"));
        db.markExited("a");
        db.markEntered("c");
        assertEquals("a0 10 1.0 2.0, c1 30 5.0 6.0", rows(db));
    }
}

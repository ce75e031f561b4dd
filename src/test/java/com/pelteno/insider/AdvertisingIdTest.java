/*
 * Checks that RequestUtils.getAdvertisingID hands the device's advertising ID to the delegate on
 * each call while the Play services package is installed, and hands nothing after the package is
 * removed. A context wrapper counts getPackageManager calls to know when every call has run its
 * check. The Delegate's latches keep pool threads waiting, which fixes the order of the work.
 */
package com.pelteno.insider;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
    /** Records the IDs it gets and holds each calling pool thread until the gate opens. */
    static class Delegate implements InsiderDelegate {
        final List<String> ids = new CopyOnWriteArrayList<>();
        /**
         * got opens after four IDs; gate stays shut until the test opens it, blocking each
         * delivering thread.
         */
        final CountDownLatch got = new CountDownLatch(4), gate = new CountDownLatch(1);

        public Context getContext() { return null; }
        public void setLauncherPackages(String packages) {}
        public void setAdvertisingId(String id) {
            ids.add(id);
            got.countDown();
            try { gate.await(10, SECONDS); } catch (InterruptedException ignored) {}
        }
    }

    @Test
    public void theDelegateGetsTheDeviceIdOnlyWithPlayServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Six counts: one getPackageManager call is expected for each of the six getAdvertisingID
        // calls.
        CountDownLatch checks = new CountDownLatch(6);
        RequestUtils utils = new RequestUtils(new ContextWrapper(app) {
            @Override
            public PackageManager getPackageManager() {
                checks.countDown();
                return super.getPackageManager();
            }
        });
        Delegate withPlay = new Delegate(), without = new Delegate();
        for (int i = 0; i < 4; i++) utils.getAdvertisingID(withPlay);
        assertTrue(withPlay.got.await(10, SECONDS));
        // The expected ID is read from the same Robolectric-backed client and repeated four times.
        assertEquals(Collections.nCopies(4, AdvertisingIdClient.getAdvertisingIdInfo(app).getId()), withPlay.ids);

        // Four of the pool's five threads now wait in the delegate, so the second call below
        // starts its check only after the first call has ended on the fifth.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        // Opened first so that an ID delivered by mistake does not block a thread.
        without.gate.countDown();
        utils.getAdvertisingID(without);
        utils.getAdvertisingID(without);
        assertTrue(checks.await(10, SECONDS));
        // Frees the four waiting pool threads before the final check.
        withPlay.gate.countDown();
        assertEquals(List.of(), without.ids);
    }
}

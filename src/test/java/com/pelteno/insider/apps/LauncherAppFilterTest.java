/*
 * Checks that LauncherAppFilter keeps only the listed packages that have a launcher entry and
 * hands them to the delegate as one comma-joined string. The anonymous delegate records that
 * string in got. The shadow package manager is set up with one package that has a MAIN/LAUNCHER
 * activity, one installed without one, and one absent; the app's own package is also in the list.
 */
package com.pelteno.insider.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.pelteno.insider.InsiderDelegate;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LauncherAppFilterTest {
    String got;

    InsiderDelegate delegate = new InsiderDelegate() {
        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        public void setLauncherPackages(String p) { got = p; }
        public void setAdvertisingId(String id) { }
    };

    @Test
    public void passesInstalledLauncherPackagesCommaJoined() throws Exception {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName("com.a", "com.a.Main");
        // com.a gets an activity that answers MAIN with the LAUNCHER category, which is what makes
        // it count.
        spm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, f);
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.b";
        // com.b is installed but has no launcher activity, so it must be dropped.
        spm.installPackage(noLauncher);

        LauncherAppFilter.filterLauncherPackages(delegate,
                new JSONArray("[\"com.a\",\"com.b\",\"com.pelvanix.pmaktif\",\"com.none\"]"));
        // Compared as sets because the order of the joined names is not asserted; the -1 limit
        // keeps empty parts, so a stray comma would show up as an extra element.
        assertEquals(new HashSet<>(Arrays.asList("com.a", "com.pelvanix.pmaktif")),
                new HashSet<>(Arrays.asList(got.split(",", -1))));

        LauncherAppFilter.filterLauncherPackages(delegate, new JSONArray("[\"com.b\"]"));
        // With nothing kept, the delegate is still called and given an empty string rather than
        // null.
        assertEquals("", got);
    }
}

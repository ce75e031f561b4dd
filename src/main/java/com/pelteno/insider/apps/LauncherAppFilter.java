/*
 * Reports which of a given set of package names belong to apps with a launcher activity on the
 * device. buildPackageMap turns the JSON array into a lookup map. filterLauncherPackages asks the
 * PackageManager for every MAIN/LAUNCHER activity, keeps the entries whose package is in that map,
 * and hands a comma-separated string to the delegate.
 */
package com.pelteno.insider.apps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderDelegate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class LauncherAppFilter {

    /**
     * Removes at most one trailing comma, e.g. "com.a,com.b," becomes "com.a,com.b"; an empty
     * string is returned unchanged and a null argument throws.
     */
    public static String trimTrailingComma(String appPkgNames) {
        if (appPkgNames.length() <= 0 || appPkgNames.charAt(appPkgNames.length() - 1) != ',') {
            return appPkgNames;
        }
        return appPkgNames.substring(0, appPkgNames.length() - 1);
    }

    /**
     * Only the keys are used, as a membership set, and duplicate names collapse into one key. If
     * reading an element throws, the names read so far are still returned.
     */
    private static HashMap<String, Integer> buildPackageMap(JSONArray pkgs) {
        HashMap<String, Integer> packageNames = new HashMap<>();
        try {
            for (int i = 0; i < pkgs.length(); i++) {
                packageNames.put(pkgs.getString(i), 0);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return packageNames;
    }

    public static void filterLauncherPackages(InsiderDelegate delegate, JSONArray pkgs) {
        try {
            String appPkgNames = "";
            HashMap<String, Integer> packageNames = buildPackageMap(pkgs);
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = delegate.getContext().getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(i, 0);
            // HashSet iteration order is unspecified, so the order of names in the result does not
            // follow the query order.
            Set<ResolveInfo> set = new HashSet<>();
            set.addAll(apps);
            for (ResolveInfo info : set) {
                String pkgName = info.activityInfo.packageName;
                if (packageNames.containsKey(pkgName)) {
                    // Each match gets a trailing comma that trimTrailingComma removes afterwards;
                    // with no matches the delegate receives an empty string.
                    appPkgNames += pkgName + ",";
                }
            }
            appPkgNames = trimTrailingComma(appPkgNames);
            delegate.setLauncherPackages(appPkgNames);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }
}

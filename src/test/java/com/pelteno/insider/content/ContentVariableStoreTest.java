/*
 * Tests ContentVariableStore, which keeps content variables in the Insider shared preferences.
 * Each variable name has one entry, a JSON object holding the campaign's content and variant ids
 * plus the variable itself. The campaign helper builds a one-campaign array with variant 7 and a
 * single variable. The second test shows that debug variables are written only when the debug_mode
 * flag is set. A variable stored that way then keeps its value through later campaign writes and
 * removals.
 */
package com.pelteno.insider.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentVariableStoreTest {
    Context ctx = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = ctx.getSharedPreferences("Insider", Context.MODE_PRIVATE);

    static JSONArray campaign(int content, String name, Object value) throws Exception {
        return new JSONArray().put(new JSONObject().put("content_id", content).put("variant_id", 7)
                .put("variables", new JSONArray().put(new JSONObject().put("variable_name", name).put("new_value", value))));
    }

    @Test
    public void storesOverwritesAndRemovesVariables() throws Exception {
        // Two campaigns in one array: variable v from content 1, and w from content 2 holding a
        // number.
        ContentVariableStore.storeContentVariables(ctx, campaign(1, "v", "a").put(campaign(2, "w", 3).get(0)));
        // A later campaign with the same variable name replaces the stored entry, so v now carries
        // content 5 and value b.
        ContentVariableStore.storeContentVariables(ctx, campaign(5, "v", "b"));
        JSONObject v = new JSONObject(prefs.getString("v", null));
        assertEquals(5, v.getInt("content_id"));
        assertEquals(7, v.getInt("variant_id"));
        assertEquals("v", v.getString("variable_name"));
        assertEquals("b", v.getString("new_value"));
        assertEquals(3, new JSONObject(prefs.getString("w", null)).getInt("new_value"));

        // Removing a name that was never stored is accepted and leaves the other entries alone.
        ContentVariableStore.removeContentVariables(ctx, new JSONArray("[\"v\",\"absent\"]"));
        assertFalse(prefs.contains("v"));
        assertTrue(prefs.contains("w"));
    }

    @Test
    public void debugVariableIsStoredOnlyInDebugModeAndThenKept() throws Exception {
        String dbg = "[{\"variable_name\":\"t\",\"new_value\":\"debug\"}]";
        // debug_mode is not set yet, so nothing is stored.
        ContentVariableStore.storeDebugVariables(ctx, dbg);
        assertFalse(prefs.contains("t"));

        prefs.edit().putBoolean("debug_mode", true).commit();
        ContentVariableStore.storeDebugVariables(ctx, dbg);
        // test_contents now holds the debug variable's name. Below, t keeps its debug value
        // through both the live write and the removal.
        assertEquals("t", prefs.getString("test_contents", null));
        ContentVariableStore.storeContentVariables(ctx, campaign(1, "t", "live"));
        ContentVariableStore.removeContentVariables(ctx, new JSONArray("[\"t\"]"));
        assertEquals("debug", new JSONObject(prefs.getString("t", null)).getString("new_value"));
    }
}

/*
 * Keeps campaign variables as JSON strings in the "Insider" SharedPreferences file, keyed by
 * variable name. storeDebugVariables runs only when the "debug_mode" flag is set: it writes the
 * raw variable objects and records a variable name under "test_contents". storeContentVariables
 * and removeContentVariables then skip that one protected name. Each method reassigns the shared
 * static preferences field before using it.
 */
package com.pelteno.insider.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class stores or removes the campaign variables into SharedPreferences.
 * The variable named by "test_contents" is neither overwritten nor removed.
 */

public class ContentVariableStore {

    /**
     * Public and static, and reset at the start of every method.
     */
    public static SharedPreferences preferences;

    public static void storeDebugVariables(Context context, String response) {
        try {
            preferences = context.getSharedPreferences("Insider", Context.MODE_PRIVATE);
            if (preferences.getBoolean("debug_mode", false)) {
                JSONArray campaignVariables = new JSONArray(response);
                for (int i = 0; i < campaignVariables.length(); i++) {
                    JSONObject variable = campaignVariables.getJSONObject(i);
                    // The whole variable object is stored as given, under its own name.
                    preferences.edit().putString(variable.getString("variable_name"), variable.toString()).apply();
                    // Overwritten on every iteration, so after the loop only the last variable's
                    // name is protected. For names a and b, "test_contents" ends as "b", and a can
                    // later be overwritten.
                    preferences.edit().putString("test_contents", variable.getString("variable_name")).apply();
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    public static void storeContentVariables(Context context, JSONArray campaignVariables) {
        try {
            preferences = context.getSharedPreferences("Insider", Context.MODE_PRIVATE);
            for (int i = 0; i < campaignVariables.length(); i++) {
                JSONObject campaign = campaignVariables.getJSONObject(i);

                // A missing key throws and ends the whole loop, and campaigns already written stay
                // stored.
                int contentId = campaign.getInt("content_id");
                int variantId = campaign.getInt("variant_id");
                JSONArray variables = campaign.getJSONArray("variables");

                for (int j = 0; j < variables.length(); j++) {
                    JSONObject variable = variables.getJSONObject(j);

                    // Builds a record such as
                    // {"content_id":3,"variant_id":7,"variable_name":"x","new_value":...},
                    // serialized through InsiderUtils.mapToJson.
                    Map<String, Object> addMap = new HashMap<>();

                    addMap.put("content_id", contentId);
                    addMap.put("variant_id", variantId);
                    addMap.put("variable_name", variable.getString("variable_name"));
                    addMap.put("new_value", variable.get("new_value"));

                    String objectToAdd = InsiderUtils.mapToJson(addMap).toString();

                    // The write is skipped only when the variable's name equals the protected
                    // "test_contents" name.
                    if (!preferences.contains("test_contents") || !preferences.getString("test_contents", "")
                            .equals(variable.getString("variable_name"))) {
                        preferences.edit().putString(variable.getString("variable_name"), objectToAdd).apply();
                    }
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    public static void removeContentVariables(Context context, JSONArray variables) {
        try {
            preferences = context.getSharedPreferences("Insider", Context.MODE_PRIVATE);
            for (int i = 0; i < variables.length(); i++) {
                String variableName = variables.getString(i);
                if (preferences.contains(variableName) &&
                        (!preferences.contains("test_contents") || !preferences.getString("test_contents", "")
                                .equals(variableName))) {
                    // Removes only keys that exist and are not the protected name; apply() writes
                    // asynchronously.
                    preferences.edit().remove(variableName).apply();
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }
}

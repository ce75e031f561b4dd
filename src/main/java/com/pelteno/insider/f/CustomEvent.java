/*
 * Builds the property map for one custom event from its name and timestamp. When a parameter list
 * is given, it also stores a JSON array under "event_params", with one object per EventParameter
 * converted through InsiderUtils.mapToJson.
 */
package com.pelteno.insider.f;

import com.pelteno.insider.InsiderUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class CustomEvent {
    private Map<String, Object> properties;

    public CustomEvent(String eventName, double timeStamp, ArrayList<EventParameter> eventParameter) {
        try {
            properties = new ConcurrentHashMap<>();
            properties.put("event_name", eventName);
            properties.put("timestamp", timeStamp);
            // A null list leaves out "event_params" entirely, while an empty list stores an empty
            // array. A null event name makes the first put throw, which is swallowed and leaves
            // the map empty.
            if (eventParameter != null) {
                JSONArray jsonArray = new JSONArray();
                for (EventParameter mEventParameter : eventParameter) {
                    jsonArray.put(InsiderUtils.mapToJson(mEventParameter.getParameters()));
                }
                properties.put("event_params", jsonArray);
            }
        } catch (Exception ignored) {
        }
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}

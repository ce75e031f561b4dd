/*
 * Holds one event parameter as a map of name, value and type, the form CustomEvent turns into
 * JSON. A null argument stops the puts at that entry, because ConcurrentHashMap rejects null
 * values.
 */
package com.pelteno.insider.f;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventParameter {
    private Map<String, Object> parameters;

    public EventParameter(String name, Object value, String type) {
        try {
            parameters = new ConcurrentHashMap<>();
            parameters.put("name", name);
            parameters.put("value", value);
            parameters.put("type", type);
        } catch (Exception ignored) {

        }
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}

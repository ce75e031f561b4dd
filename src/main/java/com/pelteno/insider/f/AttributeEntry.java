/*
 * Packs one attribute's name, type, value, update time and cache flag into a string-keyed map
 * under fixed keys. getAttributes returns that map as it is, and getName casts the "name" entry
 * back to a String.
 */
package com.pelteno.insider.f;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttributeEntry {
    private Map<String, Object> attributes;

    /**
     * ConcurrentHashMap rejects null values, so a null argument throws at its put and the
     * exception is swallowed. A null value leaves only name and type in the map, and a null type
     * leaves only name.
     */
    public AttributeEntry(String name, String type, Object value, double updatedTime, boolean isCache) {
        try {
            attributes = new ConcurrentHashMap<>();
            attributes.put("name", name);
            attributes.put("type", type);
            attributes.put("value", value);
            attributes.put("timestamp", updatedTime);
            attributes.put("cached", isCache);
        } catch (Exception ignored) {
        }
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getName() {
        return (String) attributes.get("name");
    }
}

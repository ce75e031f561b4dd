/*
 * Carries the events and attributes JSON arrays gathered for export, and both start empty.
 * InAppManager.collectPayload replaces an array only when it has entries, so callers always get an
 * array.
 */
package com.pelteno.insider.f;

import org.json.JSONArray;

public class ExportData {
    private JSONArray events;
    private JSONArray attributes;

    public ExportData() {
        this.events = new JSONArray();
        this.attributes = new JSONArray();
    }

    public JSONArray getEvents() {
        return events;
    }

    public void setEvents(JSONArray events) {
        this.events = events;
    }

    public JSONArray getAttributes() {
        return attributes;
    }

    public void setAttributes(JSONArray attributes) {
        this.attributes = attributes;
    }
}

/*
 * Read-only record of a rule, with an id, a string parameter map, an integer priority and a
 * numeric value. The one-argument constructor leaves params null and both priority and value at
 * zero.
 */
package com.pelteno.insider.f;

import java.util.Map;

public class Rule {
    private String id;
    private Map<String, String> params;
    private int priority;
    private double value;

    public Rule(String id) {
        this.id = id;
    }

    public Rule(String id, Map<String, String> params, int priority, double value) {
        this.id = id;
        this.params = params;
        this.priority = priority;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public int getPriority() {
        return priority;
    }

    public double getValue() {
        return value;
    }
}

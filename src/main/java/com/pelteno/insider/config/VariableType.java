/*
 * Enumerates value type names: String, Integer, Boolean, Number, Array and Date.
 */
package com.pelteno.insider.config;

public enum VariableType {
    String,
    Integer,
    Boolean,
    Number,
    Array,
    Date;
}

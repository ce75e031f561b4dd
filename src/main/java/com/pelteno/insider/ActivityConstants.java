/*
 * Holds four fixed strings, three trigger names prefixed with insider_ and the in-app activity's
 * name, so every user spells them alike.
 */
package com.pelteno.insider;

public class ActivityConstants {
    public static final String EVENT_TRIGGER = "insider_event_trigger";
    public static final String CLEARED_EVENT_TRIGGER = "insider_cleared_event_trigger";
    public static final String PROPERTY_TRIGGER = "insider_property_trigger";
    public static final String INAPP_ACTIVITY_NAME = "InsiderInAppActivity";
}

/*
 * Collects a session's analytics in one enum singleton. The tag methods add event objects,
 * setCustomAttributeWithString adds attribute objects and putException adds exception texts, each
 * to a JSON array under the instance's lock. init must run first: it creates requestUtils, copies
 * its arguments into InsiderConfig's static fields and registers SessionCallbacks. When the
 * callbacks' started-activity count falls to zero, stopSession posts the arrays through
 * requestUtils and swaps in empty ones. Deep-link values go into a concurrent map kept apart from
 * the session.
 */
package com.pelteno.insider;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.pelteno.insider.config.VariableType;
import com.pelteno.insider.f.AttributeEntry;
import com.pelteno.insider.f.CustomEvent;
import com.pelteno.insider.f.EventParameter;
import com.pelteno.insider.geofence.GeofenceLocationListener;
import com.pelteno.insider.logger.InsiderLogger;
import com.pelteno.insider.logger.LogMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's entry point. Events, attributes and exceptions are kept for the session and sent when
 * the app's last started activity stops.
 */
public enum Insider {
    Instance;

    public static int activityTheme;

    /**
     * Created by init; stopSession needs it, so a session can only be sent after a successful
     * init.
     */
    private RequestUtils requestUtils;
    /**
     * These three arrays are read and written only in synchronized methods, and they are replaced,
     * not cleared, after each successful stop.
     */
    private JSONArray events = new JSONArray();
    private JSONArray attributes = new JSONArray();
    private JSONArray exceptions = new JSONArray();
    /**
     * Concurrent because putDeepLinkingData is not synchronized; a repeated key keeps only its
     * latest value.
     */
    private final Map<String, String> deepLinkData = new ConcurrentHashMap<>();

    public void init(Application application, String partnerName, String senderID, Class landingActivity, boolean pushCollapse, int pollingGeofence) {
        try {
            // Empty or null values return before any InsiderConfig field is written, so settings
            // from an earlier init stay as they were.
            if (partnerName == null || partnerName.length() == 0 || senderID == null || senderID.length() == 0) {
                InsiderLogger.log(LogMessage.initEmptyValues, Log.ERROR);
                return;
            }
            InsiderConfig.partnerName = partnerName;
            InsiderConfig.redirectActivity = landingActivity;
            // Only a positive value enables geofencing; 0 or a negative value turns it off and is
            // still stored as the interval.
            InsiderConfig.geofenceEnabled = pollingGeofence > 0;
            InsiderConfig.pollingInterval = pollingGeofence;
            activityTheme = application.getApplicationInfo().theme;
            InsiderLogger.log(LogMessage.init, Log.INFO, application, partnerName, senderID, landingActivity, pushCollapse, pollingGeofence);
            requestUtils = new RequestUtils(application);
            // Each init that gets this far registers one more callbacks object, each with its own
            // activity count.
            application.registerActivityLifecycleCallbacks(new SessionCallbacks());
            if (InsiderConfig.geofenceEnabled) {
                InsiderLogger.log(LogMessage.geofenceEnabled, Log.INFO);
                GeofenceLocationListener listener = new GeofenceLocationListener(application);
                listener.start();
                listener.connect();
            }
        } catch (Exception e) {
            // Any failure here, including one from RequestUtils, becomes an exception entry sent
            // with the next session.
            putException(e);
        }
    }

    public void setSplashActivity(Class splashActivity) {
        InsiderConfig.splashActivity = splashActivity;
    }

    public synchronized void putException(Exception exception) {
        try {
            InsiderLogger.log(LogMessage.exception, Log.ERROR, String.valueOf(exception));
            // Stored as the exception's toString, e.g. IllegalStateException("broken") becomes
            // "java.lang.IllegalStateException: broken".
            exceptions.put(String.valueOf(exception));
        } catch (Exception ignored) {
        }
    }

    public void tagEvent(String eventName) {
        InsiderLogger.log(LogMessage.tagEvent, Log.INFO, eventName);
        addEvent(new CustomEvent(eventName, now(), null));
    }

    public void tagEventWithParameters(String eventName, Map<String, Object> parameters) {
        try {
            InsiderLogger.log(LogMessage.tagEventWithParameters, Log.INFO, eventName, parameters);
            ArrayList<EventParameter> eventParameters = new ArrayList<>();
            // A null map or a null value throws inside this loop, so the whole event is dropped
            // and the exception is recorded instead.
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                eventParameters.add(new EventParameter(key, value, variableType(value)));
            }
            addEvent(new CustomEvent(eventName, now(), eventParameters));
        } catch (Exception e) {
            putException(e);
        }
    }

    public synchronized void setCustomAttributeWithString(String key, String value) {
        try {
            InsiderLogger.log(LogMessage.setCustomAttribute, Log.INFO, key, value);
            AttributeEntry entry = new AttributeEntry(key, VariableType.String.name(), value, now(), false);
            attributes.put(InsiderUtils.mapToJson(entry.getAttributes()));
        } catch (Exception e) {
            putException(e);
        }
    }

    public void putDeepLinkingData(String key, String value) {
        try {
            InsiderLogger.log(LogMessage.getDeepLinkData, Log.INFO, key, value);
            // ConcurrentHashMap rejects a null key or value with NullPointerException, which ends
            // up in the exceptions array.
            deepLinkData.put(key, value);
        } catch (Exception e) {
            putException(e);
        }
    }

    public void performInappButtonAction(Map<String, Object> data) {
        // There is no try here, so a null map throws to the caller; null values become the text
        // "null".
        for (String key : data.keySet()) {
            putDeepLinkingData(key, String.valueOf(data.get(key)));
        }
    }

    private synchronized void addEvent(CustomEvent event) {
        try {
            events.put(InsiderUtils.mapToJson(event.getProperties()));
        } catch (Exception e) {
            putException(e);
        }
    }

    private static double now() {
        // Seconds since the epoch with the milliseconds as a fraction, e.g. 1500 ms gives 1.5.
        return System.currentTimeMillis() / 1000.0;
    }

    /**
     * The VariableType named like the value's class; other numbers are Number, collections and
     * arrays Array, and anything else String.
     */
    private static String variableType(Object value) {
        for (VariableType type : VariableType.values()) {
            // The exact simple-name match is tried first, e.g. a String value gives
            // VariableType.String; InsiderTest expects a Double to end up as Number.
            if (type.name().equals(value.getClass().getSimpleName())) {
                return type.name();
            }
        }
        if (value instanceof Number) {
            return VariableType.Number.name();
        }
        if (value instanceof Collection || value instanceof JSONArray || value.getClass().isArray()) {
            return VariableType.Array.name();
        }
        return VariableType.String.name();
    }

    /**
     * Sends the session's events and attributes, and its exceptions to the error log, then starts
     * the next session empty.
     */
    private synchronized void stopSession() {
        try {
            JSONObject session = new JSONObject();
            session.put("partner_name", InsiderConfig.partnerName);
            session.put("events", events);
            session.put("attributes", attributes);
            JSONObject errors = new JSONObject();
            if (exceptions.length() > 0) {
                errors.put("exceptions", exceptions);
            }
            InsiderLogger.log(LogMessage.sessionStopRequest, Log.INFO, session);
            requestUtils.postStopData(session, errors);
            // Reached only if postStopData returned without throwing; otherwise the data stays and
            // goes out with the next stop, together with the new exception.
            events = new JSONArray();
            attributes = new JSONArray();
            exceptions = new JSONArray();
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Counts the app's started activities; the app leaves the foreground when none is left.
     */
    private class SessionCallbacks implements Application.ActivityLifecycleCallbacks {
        private int startedActivities = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            // Only the step from 1 to 0 ends a session; moving between the app's activities
            // normally starts the next one before the previous stops, which keeps the count above
            // zero.
            if (startedActivities == 0) {
                stopSession();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

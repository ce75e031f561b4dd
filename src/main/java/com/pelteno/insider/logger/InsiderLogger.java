/*
 * Formats LogMessage templates with arguments and writes them to Logcat under "[INSIDER][name]"
 * tags, but only while InsiderConfig.loggingEnabled is set.
 */
package com.pelteno.insider.logger;

import android.util.Log;

import com.pelteno.insider.InsiderConfig;

public class InsiderLogger {
    public static void log(LogMessage logMessage, int logLevel, Object... args) {
        // Formatting happens before the enabled check and outside any try, so arguments that do
        // not fit the template throw even with logging off. Example: geofenceRequest with
        // "41.0","29.0" is written with tag "[INSIDER][geofenceRequest]" and message "Latitude:
        // 41.0, Longitude: 29.0".
        String message = String.format(logMessage.getMessage(), args);
        writeLog(logMessage.name(), message, logLevel);
    }

    private static void writeLog(String tag, String msg, int logLevel) {
        if (InsiderConfig.loggingEnabled) {
            try {
                if (msg == null) {
                    msg = " ";
                }
                tag = "[INSIDER][" + tag + "]";
                switch (logLevel) {
                    case Log.ERROR:
                        Log.e(tag, msg);
                        break;
                    case Log.WARN:
                        Log.w(tag, msg);
                        break;
                    case Log.INFO:
                        Log.i(tag, msg);
                        break;
                    // Levels other than ERROR, WARN and INFO, such as DEBUG, are dropped silently.
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    }

}

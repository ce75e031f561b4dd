package com.pelteno.insider;

/**
 * The SDK's settings. Insider.init and Insider.setSplashActivity fill them.
 */
public class InsiderConfig {
    public static String partnerName = "";
    public static boolean geofenceEnabled = false;
    public static boolean loggingEnabled = false;
    public static String platform = "native";
    public static Class redirectActivity;
    public static Class splashActivity;
    /**
     * Minutes between geofence polls, as given to Insider.init.
     */
    public static int pollingInterval = 0;
}

/*
 * Names the kinds of requests, such as GEOFENCE_GET, passed along with outgoing requests.
 */
package com.pelteno.insider.config;

public enum ActionType {
    START,
    STOP,
    GDPR_GET,
    GDPR_SET,
    GEOFENCE_GET,
    GEOFENCE_NOTIFY,
    TEST_DEVICE,
    PROOF,
    RECOMMENDATION,
    MESSAGE_CENTER,
    EXCEPTION,
    DEVICE_TOKEN,
    ASSURANCE;
}

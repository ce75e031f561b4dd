/*
 * Holds the format template for each log line. InsiderLogger uses the constant's name() as the tag
 * and passes the template to String.format with the caller's arguments, so the placeholders must
 * match the argument count and types. A %s accepts anything, %b prints "false" for null or false
 * and "true" for any other non-Boolean value, and %d needs an integral value or the format call
 * throws.
 */
package com.pelteno.insider.logger;

public enum LogMessage {
    /**
     * Expects six arguments, the fifth a boolean and the sixth an integral number.
     */
    init("application: %s, partnerName: %s , senderID: %s , landingActivity: %s , pushCollapse: %b , pollingGeofence: %d"),
    initEmptyValues("partnerName and/or senderID cannot be empty."),
    cleanView("Activities are not matched, cleaning view will not be possible"),
    geofenceEnabled("Geofence is enabled."),
    geofenceRequest("Latitude: %s, Longitude: %s"),
    sessionStartRequest("%s"),
    sessionStartResponseError("Invalid JSON: %s"),
    sessionStartResponse("%s"),
    sessionStopRequest("%s"),
    unsetCustomAttribute("%s"),
    setUserIdentifier("%s"),
    setCustomAttribute("key: %s , value: %s"),
    setCustomAttributesWrongData("Attribute's data type is wrong. Attribute: %s"),
    isAttributeValueSame("This attribute already exists. key: %s"),
    getMessageCenterDataRequest("%s"),
    getMessageCenterDataResponse("%s"),
    trackPurchasedItems("%s"),
    itemAddedToCart("%s"),
    itemRemovedFromCart("%s"),
    cartCleared("Cart cleared."),
    refreshDeviceToken("%s"),
    refreshDeviceTokenRenewal("%s"),
    GDPRConsent("%b"),
    addAsNewContentVariable("variableName: %s , defaultValue: %s , dataClass: %s , dataType: %s"),
    addContentOptimizerLog("Value changed for variable %s"),
    getStringWithName("variableName: %s , defaultValue: %s , dataType: %s"),
    getIntWithName("variableName: %s , defaultValue: %s , dataType: %s"),
    getBoolWithName("variableName: %s , defaultValue: %s , dataType: %s"),
    tagProduct("%s"),
    tagProductNotEnabled("Social Proof is not enabled."),
    tagProductError("Your product ID can't be empty."),
    tagEventWithParameters("eventName: %s parameters: %s"),
    tagEventWithParametersWrongData("Parameter's data type is false. Parameter: %s"),
    isNameValidEmpty("Your event or attribute name is empty."),
    isNameValid("%s is not valid name for event or attribute."),
    tagEvent("%s"),
    getDeepLinkData("key: %s value: %s"),
    getRecommendationData("productID: %s response: %s"),
    /**
     * Takes one argument, the recommendation type name; RecommendationConfig logs it for both
     * missing-value cases.
     */
    getRecommendationEmptyWarning("recType: %s, productID and/or language cannot be empty."),
    assurance("%s"),
    /**
     * A non-integral argument such as a String throws IllegalFormatConversionException.
     */
    setAlarmForTTL("Icon will revert back after TTL expires: %d"),
    changeIcon("Icon changed from %s to %s"),
    handleNotification("%s"),
    exception("%s");

    /**
     * Set once by the constructor and returned as is by getMessage.
     */
    private String message;

    LogMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Wraps the JSONObject handed to its constructor and reads in-app content from it. The top-level
 * getInt, getString and getFloat first check the key through require and throw
 * NoSuchElementException naming it. The nested-config getters return null when their key is
 * absent, and getButtons returns an empty list when there are no buttons. The nested classes read
 * their own sub-objects with opt calls, so absent keys give empty strings and zeros. update writes
 * into that same object.
 */
package com.pelteno.insider.inapps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An in-app's content JSON. getInt, getString and getFloat throw for a missing key; the nested
 * configs read their keys with empty defaults.
 */
public class InAppMessageData {
    /**
     * This is the object the caller passed, not a copy, so update changes it for the caller too.
     */
    private JSONObject json;

    public InAppMessageData(JSONObject json) {
        this.json = json;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    private void require(String key) {
        if (!json.has(key)) {
            // The message is the key alone, so the missing field can be read from the exception.
            throw new NoSuchElementException(key);
        }
    }

    public int getInt(String key) {
        require(key);
        // After require, a present but non-numeric value gives 0, while a numeric string such as
        // "12" gives 12.
        return json.optInt(key);
    }

    public String getString(String key) {
        require(key);
        // Any present value is returned as text, e.g. 5 becomes "5".
        return json.optString(key);
    }

    public float getFloat(String key) {
        require(key);
        // A present value that is not a number gives NaN.
        return (float) json.optDouble(key);
    }

    /**
     * Records the screen that the in-app is now shown for.
     */
    public void update(String screen) throws Exception {
        json.put("screen", screen);
    }

    public LeadConfig getLeadConfig() {
        // A lead value that is not an object yields a LeadConfig around null, whose getters then
        // throw NullPointerException.
        return json.has("lead") ? new LeadConfig(json.optJSONObject("lead")) : null;
    }

    public TermsConfig getTermsConfig() {
        return json.has("terms") ? new TermsConfig(json.optJSONObject("terms")) : null;
    }

    public CouponData getCoupon() {
        return json.has("coupon") ? new CouponData(json.optJSONObject("coupon")) : null;
    }

    public ArrayList<ButtonData> getButtons() {
        ArrayList<ButtonData> buttons = new ArrayList<>();
        JSONArray array = json.optJSONArray("buttons");
        // A missing or non-array value gives an empty list; the elements keep their array order.
        for (int i = 0; array != null && i < array.length(); i++) {
            buttons.add(new ButtonData(array.optJSONObject(i)));
        }
        return buttons;
    }

    public static class LeadConfig {
        private JSONObject json;

        LeadConfig(JSONObject json) {
            this.json = json;
        }

        public String getHint() {
            return json.optString("hint");
        }

        /**
         * 1 is an e-mail address, 2 a phone number, anything else free text.
         */
        public int getInputType() {
            return json.optInt("inputType");
        }

        public String getErrorMessage() {
            return json.optString("errorMessage");
        }

        public String getAttributeName() {
            return json.optString("attributeName");
        }
    }

    /**
     * The text, its colour and its size, as the terms and the coupon give them.
     */
    static class TextConfig {
        protected JSONObject json;

        TextConfig(JSONObject json) {
            this.json = json;
        }

        public String getText() {
            return json.optString("text");
        }

        public String getColor() {
            return json.optString("color");
        }

        public float getTextSize() {
            // Absent or non-numeric sizes read as 0.
            return (float) json.optDouble("textSize", 0);
        }
    }

    public static class TermsConfig extends TextConfig {
        TermsConfig(JSONObject json) {
            super(json);
        }

        public String getActionHelper() {
            return json.optString("actionHelper");
        }

        public String getErrorMessage() {
            return json.optString("errorMessage");
        }
    }

    public static class CouponData extends TextConfig {
        CouponData(JSONObject json) {
            super(json);
        }
    }

    public static class ButtonData {
        private JSONObject json;

        ButtonData(JSONObject json) {
            this.json = json;
        }

        public int getPosition() {
            return json.optInt("position");
        }

        public String getText() {
            return json.optString("text");
        }

        public String getTextColor() {
            return json.optString("textColor");
        }

        public float getTextSize() {
            return (float) json.optDouble("textSize", 0);
        }

        public int getAction() {
            // A missing action reads as 0, like a missing position.
            return json.optInt("action");
        }

        public String getActionHelper() {
            return json.optString("actionHelper");
        }

        public String getEvent() {
            return json.optString("event");
        }

        public String getBackgroundColor() {
            return json.optString("backgroundColor");
        }

        public float getCornerRadius() {
            return (float) json.optDouble("cornerRadius", 0);
        }

        /**
         * Null when the button sets no attributes.
         */
        public ConcurrentHashMap<String, String> getAttributes() {
            JSONObject attributes = json.optJSONObject("attributes");
            // A missing attributes value and a non-object one both give null, so callers must test
            // before use.
            if (attributes == null) {
                return null;
            }
            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is read as text, e.g. 3 becomes "3".
                map.put(key, attributes.optString(key));
            }
            return map;
        }
    }
}

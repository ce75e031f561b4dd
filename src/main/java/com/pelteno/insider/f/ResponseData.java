/*
 * Holds a response as three parts: a type code, a list of string maps supplied by the caller, and
 * a parameter map that loadFromJson fills from a JSON object's keys. It implements Serializable.
 */
package com.pelteno.insider.f;

import com.pelteno.insider.Insider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ResponseData implements Serializable {
    private int type;
    private ArrayList<ConcurrentHashMap<String, String>> items;
    private ConcurrentHashMap<String, String> parameters;

    /**
     * The empty list assigned first is replaced by the argument, so items is whatever the caller
     * passed, including null. type starts at zero.
     */
    public ResponseData(ArrayList<ConcurrentHashMap<String, String>> items) {
        this.type = 0;
        this.items = new ArrayList<>();
        this.parameters = new ConcurrentHashMap<>();
        this.items = items;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setItems(ArrayList<ConcurrentHashMap<String, String>> items) {
        this.items = items;
    }

    /**
     * Copies each top-level key of json into parameters as a string. A failure on any key, or a
     * null json, stops the loop there, keeps the keys already copied and sends the exception to
     * Insider.Instance.putException. Repeated calls add to or overwrite earlier entries without
     * clearing them.
     */
    public void loadFromJson(JSONObject json) {
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                this.parameters.put(key, json.getString(key));
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    public ArrayList<ConcurrentHashMap<String, String>> getItems() {
        return this.items;
    }

    public ConcurrentHashMap<String, String> getParameters() {
        return this.parameters;
    }
}

/*
 * Keeps a HashMap from string keys to ints, built from JSON text and written back as JSON text.
 */
package com.selsavan.point.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A map from string to int that is stored as a JSON object, e.g. {"com.example.chat":1}.
 */
public class JsonIntMap {
    private Map<String, Integer> map = new HashMap<String, Integer>();

    public JsonIntMap() {
    }

    /**
     * Entries that are not ints are skipped; a string that is not a JSON object gives an empty map.
     */
    public JsonIntMap(String json) {
        try {
            // A null or malformed string throws here, which leaves the map empty.
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // getInt also converts other numbers and numeric strings, so 2.7 becomes 2 and
                    // "5" becomes 5; only non-numeric values throw and are skipped.
                    map.put(key, object.getInt(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A copy: changing it leaves this map as it is.
     */
    public Map<String, Integer> toMap() {
        return new HashMap<String, Integer>(map);
    }

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    public void put(String key, int value) {
        map.put(key, value);
    }

    public void remove(String key) {
        map.remove(key);
    }

    @Override
    public String toString() {
        // Key order in the output follows the HashMap and is not fixed.
        return new JSONObject(map).toString();
    }
}

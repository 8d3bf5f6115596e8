/*
 * Converts between JSON object text and Java lists, string maps and JSONObject values using
 * org.json. The serializers turn a list into an object keyed by position and a map into an object
 * keyed by its own keys. The parsers go the other way and return null on empty or malformed input.
 * No method throws: failures are printed and reported as a null result.
 */
package com.selsavan.point.shortcut;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * Each element is stored under its index as a string key, so ["a","b"] becomes
     * {"0":"a","1":"b"}; a null list gives "{}", and any exception leaves the result null.
     */
    public static String listToJson(List<String>list) {
        String jsonString = null;
        try {
            JSONObject jsonObject = new JSONObject();
            if (list != null) {
                for (int i = 0; i < list.size(); ++i) {
                    jsonObject.put(String.valueOf(i), list.get(i));
                }
            }

            jsonString = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Copies each entry as a string property; a null map gives "{}", and an exception thrown by
     * put returns null instead of partial text.
     */
    public static String mapToJson(Map<String, String> map) {
        String jsonString = null;
        try {
            JSONObject jsonObject = new JSONObject();
            if (map != null) {
                Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }

            jsonString = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Values are collected in the order keys() yields them, not sorted by key, and non-string
     * values become text through String.valueOf.
     */
    public static List<String> jsonToList(String jsonString) {
        List<String> list = null;
        if (TextUtils.isEmpty(jsonString)) {
            return list;
        }
        
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            list = new ArrayList<>();
            String k;
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
                k = (String) keys.next();
                list.add(String.valueOf(jsonObject.get(k)));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            // Discards the partly filled list so callers never see half a parse.
            list = null;
        }

        return list;
    }

    public static Map<String, String> jsonToMap(String jsonString) {
        Map<String, String> map = null;
        if (TextUtils.isEmpty(jsonString))
            return map;
        
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            map = new HashMap<String, String>();
            String k;
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                k = keys.next();
                // getString converts numbers and booleans to their text form.
                map.put(k, jsonObject.getString(k));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            map = null;
        }

        return map;
    }
    
    /**
     * Returns null for empty input or for text that is not a JSON object.
     */
    public static JSONObject parseJson(String jsonString) {
        JSONObject jsonObject = null;
        if (TextUtils.isEmpty(jsonString))
            return jsonObject;
        
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        
        return jsonObject;
    }

}

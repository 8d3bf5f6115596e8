/*
 * Defines a key-value storage contract for typed values, string lists, string maps and JSON
 * objects, plus a factory that picks the backing store. create returns the file-backed store only
 * for save_to_sdcard and the preference-backed store for anything else, including null, which is
 * also what getDefault returns.
 */
package com.selsavan.point.db;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class DataSave {
  public static enum save_type {
    save_to_sdcard, save_to_app
  }

  public abstract void putFloat(String key, float value);

  public abstract void putInt(String key, int value);

  public abstract void putLong(String key, long value);

  public abstract void putString(String key, String value);

  public abstract void putStringList(String key, List<String> value);

  public abstract void putMap(String key, Map<String, String> value);

  public abstract void putJson(String key, JSONObject value);

  public abstract void putBoolean(String key, boolean value);

  public abstract boolean getBool(String key);

  public abstract int getInt(String key, int defVal);

  public abstract String getString(String key);

  public abstract boolean getBoolean(String key, boolean defVal);

  public abstract List<String> getStringList(String key);

  public abstract Map<String, String> getMap(String key);

  public abstract JSONObject getJson(String key);

  /**
   * The OrDefault getters take no default argument; both stores in this package fall back to -1
   * for an absent value.
   */
  public abstract int getIntOrDefault(String key);

  public abstract long getLongOrDefault(String key);

  public abstract float getFloatOrDefault(String key);

  public abstract boolean containsKey(String key);

  public static DataSave getDefault() {
    return create(save_type.save_to_app);
  }

  public static DataSave create(save_type type){
    if (type == save_type.save_to_sdcard) {
      return new FileDataSave();
    } else {
      return new PrefsDataSave();
    }
  }
}

/*
 * Implements the storage contract on the app's private SharedPreferences file data_save_name,
 * obtained once per instance from the application context. Each put opens an editor and calls
 * commit, which writes synchronously, so the value is on disk when the method returns. Lists, maps
 * and JSON objects are stored as JSON strings and parsed back through JsonUtil. Reads use the
 * typed SharedPreferences getters with the caller's default.
 */
package com.selsavan.point.db;

import android.content.SharedPreferences;

import com.selsavan.point.MyApplication;
import com.selsavan.point.shortcut.JsonUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PrefsDataSave extends DataSave {
  /**
   * The application instance must already exist when this store is constructed.
   */
  private SharedPreferences prefs = MyApplication.getInstance().getApplicationContext()
      .getSharedPreferences("data_save_name", android.content.Context.MODE_PRIVATE);

  @Override public void putFloat(String key, float value) {
    prefs.edit().putFloat(key, value).commit();
  }

  @Override public void putInt(String key, int value) {
    prefs.edit().putInt(key, value).commit();
  }

  @Override public void putLong(String key, long value) {
    prefs.edit().putLong(key, value).commit();
  }

  @Override public void putString(String key, String value) {
    // Under SharedPreferences rules a null value removes the key; putStringList, putMap and
    // putJson also write through here.
    prefs.edit().putString(key, value).commit();
  }

  @Override public void putStringList(String key, List<String> value) {
    putString(key, JsonUtil.listToJson(value));
  }

  @Override public void putMap(String key, Map<String, String> value) {
    putString(key, JsonUtil.mapToJson(value));
  }

  @Override public void putJson(String key, JSONObject value) {
    if (value != null) {
      putString(key, value.toString());
    }
  }

  @Override public void putBoolean(String key, boolean value) {
    prefs.edit().putBoolean(key, value).commit();
  }

  @Override public boolean getBool(String key) {
    return getBoolean(key, false);
  }

  public float getFloat(String key, float defVal) {
    // A key written with another type, such as putInt followed by getFloat, makes
    // SharedPreferences throw ClassCastException instead of returning defVal.
    return prefs.getFloat(key, defVal);
  }

  @Override public int getInt(String key, int defVal) {
    return prefs.getInt(key, defVal);
  }

  public long getLong(String key, long defVal) {
    return prefs.getLong(key, defVal);
  }

  @Override public String getString(String key) {
    return getStringOr(key, "");
  }

  public String getStringOr(String key, String defVal) {
    return prefs.getString(key, defVal);
  }

  @Override public boolean getBoolean(String key, boolean defVal) {
    return prefs.getBoolean(key, defVal);
  }

  @Override public List<String> getStringList(String key) {
    // An absent key passes an empty string to JsonUtil, as in the file-backed store.
    return JsonUtil.jsonToList(getStringOr(key, ""));
  }

  @Override public Map<String, String> getMap(String key) {
    return JsonUtil.jsonToMap(getStringOr(key, ""));
  }

  @Override public JSONObject getJson(String key) {
    return JsonUtil.parseJson(getStringOr(key, ""));
  }

  /**
   * A stored -1 reads the same as an absent key; containsKey tells them apart.
   */
  @Override public int getIntOrDefault(String key) {
    return getInt(key, -1);
  }

  @Override public long getLongOrDefault(String key) {
    return getLong(key, -1L);
  }

  @Override public float getFloatOrDefault(String key) {
    return getFloat(key, -1f);
  }

  @Override public boolean containsKey(String key) {
    return prefs.contains(key);
  }
}

/*
 * Implements the storage contract on a properties file named data_save_name, reached through
 * PropertiesStore. Every write goes through putObject, which loads the whole file, turns the value
 * into text with String.valueOf, sets one entry and saves the whole file back. Every read goes
 * through readRaw, which reloads the file on each call. Lists, maps and JSON objects are stored as
 * JSON text and parsed back through JsonUtil, and the numeric and boolean getters parse the stored
 * text.
 */
package com.selsavan.point.db;

import android.text.TextUtils;

import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class FileDataSave extends DataSave {
  private PropertiesStore fileStore = PropertiesStore.getInstance();

  @Override public void putFloat(String key, float value) {
    putObject(key, value);
  }

  @Override public void putInt(String key, int value) {
    putObject(key, value);
  }

  @Override public void putLong(String key, long value) {
    putObject(key, value);
  }

  /**
   * If the file cannot be loaded, or the key is empty, or the value is null, this logs and returns
   * without writing; a failed save is not reported to the caller. Example: putInt("n", 5) stores
   * the text "5" under n.
   */
  public void putObject(String key, Object value) {
    Properties properties = fileStore.loadProperties("data_save_name");
    if (properties == null) {
      AppLogger.logInfo("保存失败, properties为空, name:data_save_name");
      return;
    }
    if (TextUtils.isEmpty(key) || value == null) {
      AppLogger.logInfo("保存失败, 参数为空, key:" + key + ", value:" + value);
      return;
    }
    String str = String.valueOf(value);
    properties.put(key, str);
    fileStore.saveProperties("data_save_name", properties);
  }

  @Override public void putString(String key, String value) {
    putObject(key, value);
  }

  @Override public void putStringList(String key, List<String> value) {
    putObject(key, JsonUtil.listToJson(value));
  }

  @Override public void putMap(String key, Map<String, String> value) {
    putObject(key, JsonUtil.mapToJson(value));
  }

  @Override public void putJson(String key, JSONObject value) {
    // A null JSON object is skipped silently and never reaches putObject's own null check.
    if (value != null) {
      putObject(key, value.toString());
    }
  }

  @Override public void putBoolean(String key, boolean value) {
    putObject(key, value);
  }

  @Override public boolean getBool(String key) {
    return getBoolean(key, false);
  }

  public float getFloat(String key, float defVal) {
    String read = readRaw(key);
    if (!TextUtils.isEmpty(read)) {
      // Only an absent or empty value gives defVal; stored text that is not a valid float makes
      // Float.valueOf throw NumberFormatException.
      return Float.valueOf(read);
    } else {
      return defVal;
    }
  }

  @Override public int getInt(String key, int defVal) {
    String read = readRaw(key);
    if (!TextUtils.isEmpty(read)) {
      // Text outside int range, such as "3000000000" written by putLong, also makes
      // Integer.valueOf throw NumberFormatException.
      return Integer.valueOf(read);
    } else {
      return defVal;
    }
  }

  public long getLong(String key, long defVal) {
    String read = readRaw(key);
    if (!TextUtils.isEmpty(read)) {
      return Long.valueOf(read);
    } else {
      return defVal;
    }
  }

  @Override public String getString(String key) {
    return getStringOr(key, "");
  }

  public String getStringOr(String key, String defVal) {
    String read = readRaw(key);
    // An empty stored string is returned as it is, unlike in the numeric getters; only an absent
    // entry gives defVal.
    if (read != null) {
      return read;
    } else {
      return defVal;
    }
  }

  @Override public boolean getBoolean(String key, boolean defVal) {
    String read = readRaw(key);
    if (!TextUtils.isEmpty(read)) {
      // Boolean.valueOf gives true only for the text true, in any case, so any other non-empty
      // value reads as false rather than defVal.
      return Boolean.valueOf(read);
    } else {
      return defVal;
    }
  }

  @Override public List<String> getStringList(String key) {
    // An absent key reaches JsonUtil as an empty string, not null.
    return JsonUtil.jsonToList(getString(key));
  }

  @Override public Map<String, String> getMap(String key) {
    return JsonUtil.jsonToMap(getString(key));
  }

  @Override public JSONObject getJson(String key) {
    return JsonUtil.parseJson(getString(key));
  }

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
    Properties loadProperties = fileStore.loadProperties("data_save_name");
    // Returns false when the file cannot be loaded, even for a key that was stored earlier.
    return loadProperties != null && loadProperties.containsKey(key);
  }

  public String readRaw(String key) {
    Properties properties = fileStore.loadProperties("data_save_name");
    if (properties == null) {
      AppLogger.logInfo("读取失败, properties为空, name:data_save_name");
      return null;
    }
    if (TextUtils.isEmpty(key)) {
      AppLogger.logInfo("读取失败, 参数为空, key:" + key);
      return null;
    }
    Object object = properties.get(key);
    // A null or non-string entry is treated as absent.
    if (object == null || !(object instanceof String)) {
      return null;
    }
    return (String) object;
  }
}

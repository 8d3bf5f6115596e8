/*
 * Reads and writes whole java.util.Properties files in the directory given by
 * MediaStorage.getAppDir, through one lazily created shared instance. Both load and save first
 * call ensureFile, which requires mounted external storage and creates the missing parent
 * directories and an empty file. Failures are logged or printed and become a null Properties or a
 * false result; nothing is thrown to the caller.
 */
package com.selsavan.point.db;

import android.os.Environment;

import com.selsavan.point.cache.MediaStorage;
import com.selsavan.point.shortcut.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropertiesStore {
  private static PropertiesStore instance;

  private PropertiesStore() {
  }

  public static PropertiesStore getInstance() {
    if (instance == null) {
      instance = new PropertiesStore();
    }
    return instance;
  }

  private boolean isExternalStorageMounted() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  /**
   * Returns false when storage is not mounted or when createNewFile fails or throws; a file that
   * already exists returns true with no further checks.
   */
  private boolean ensureFile(String path) {
    if (!isExternalStorageMounted()) {
      return false;
    }
    File file = new File(path);
    if (!file.exists()) {
      if (file.getParentFile() == null || !file.getParentFile().exists()) {
        File dirs = new File(file.getParent());
        dirs.mkdirs();
      }
      try {
        return file.createNewFile();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return true;
  }

  public Properties loadProperties(String name) {
    Properties properties = new Properties();
    try {
      String fullName = MediaStorage.getAppDir() + "/" + name;
      if (!ensureFile(fullName)) {
        AppLogger.logInfo("获取文件失败, name:" + fullName);
        return null;
      }
      try (FileInputStream inputStream = new FileInputStream(fullName)) {
        properties.load(inputStream);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Null tells the caller the load failed, so this case differs from an empty file, which
      // loads as an empty Properties.
      properties = null;
    }
    return properties;
  }

  public boolean saveProperties(String name, Properties properties) {
    boolean success = false;
    try {
      String fullName = MediaStorage.getAppDir() + "/" + name;
      if (!ensureFile(fullName)) {
        AppLogger.logInfo("获取文件失败, name:" + fullName);
        return false;
      }
      File file = new File(fullName);
      // Opening the stream truncates the file, so the given set replaces the old contents
      // completely; because the comment argument is null, store writes only its date header line.
      try (FileOutputStream outputStream = new FileOutputStream(file)) {
        properties.store(outputStream, null);
      }
      success = true;
    } catch (Exception e) {
      e.printStackTrace();
      success = false;
    }
    return success;
  }
}

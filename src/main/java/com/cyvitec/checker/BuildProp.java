/*
 * Reads build.prop from the system root directory into a Properties table and reports whether a
 * key is present.
 */
package com.cyvitec.checker;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProp {
    private final Properties properties;

    private BuildProp() throws IOException {
        properties = new Properties();
        try (FileInputStream fileInputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            properties.load(fileInputStream);
        }
    }

    /**
     * Builds a new instance on every call, so the file is re-read each time; read failures reach
     * the caller as IOException.
     */
    public static BuildProp getInstance() throws IOException{
        return new BuildProp();
    }

    public boolean hasProperty(Object key) {
        return properties.containsKey(key);
    }
}

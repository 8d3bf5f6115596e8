/*
 * Reads one Android system property by running the getprop command and returning the first line it
 * prints.
 */
package com.cyvitec.checker.base;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemProperties {

    public static String getSystemProperty(String propName) {
        BufferedReader inputStream = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            inputStream = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            // Only the first output line is read; readLine returns null if the process writes
            // nothing.
            String result = inputStream.readLine();
            inputStream.close();
            return result;
        } catch (IOException e) {
            // On failure the error is logged and control falls through to return null, so callers
            // must handle null as well as an empty string.
            Log.e("SysUtils", "Unable to read sysprop " + propName, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("SysUtils", "Exception while closing InputStream", e);
                }
            }
        }
        return null;
    }
}

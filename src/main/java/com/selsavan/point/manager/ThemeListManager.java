/*
 * Loads a list of downloadable themes as JSON from a web server and caches the raw text in
 * theme_list.txt under MediaStorage's app directory. requestThemes runs loadThemes on a
 * ThreadManager worker, which picks the network or the cache and stores the parsed list in themes.
 * Each entry of the "skin" array becomes a ThemeInfo whose picture name gets a density-based
 * suffix. The result is then posted through the application's handler to a weakly held listener.
 * The requesting flag is shared between the caller's thread and the worker, and it keeps a second
 * request from starting while one runs.
 */
package com.selsavan.point.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.selsavan.point.MyApplication;
import com.selsavan.point.model.ThemeInfo;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.cache.MediaStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeListManager {
    private static ThemeListManager instance;
	private Context context;
	/**
	 * Last parsed list: null before any load and after a load that found no JSON, otherwise a list
	 * that may be empty.
	 */
	private List<ThemeInfo> themes;
	/**
	 * Set by requestThemes and cleared by the worker once loadThemes returns, before the listener
	 * is called.
	 */
	private boolean requesting;

	private ThemeListManager(){
		context = MyApplication.getInstance();
	}

	public static ThemeListManager getInstance() {
		if (instance == null) {
			synchronized (ThemeListManager.class) {
				instance = new ThemeListManager();
			}
		}
		return instance;
	}

	/**
	 * Network mode asks only the network, which falls back to the cache on an exception. Cache
	 * mode reads the file first and asks the network only when it is empty. Returns null when both
	 * yield nothing.
	 */
	private List<ThemeInfo> loadThemes(boolean isNetwork){
	    String jsonString = null;
	    if(isNetwork)
            jsonString = fetchThemeListFromNetwork();
	    else {
            jsonString = readCachedThemeList();
            if(TextUtils.isEmpty(jsonString))
                jsonString = fetchThemeListFromNetwork();
        }

        if(TextUtils.isEmpty(jsonString))
            return null;

        // Parsed into a fresh list, so items from an earlier load are never mixed into this one.
        List<ThemeInfo> tempThemes = new ArrayList<>();
        // Computed once per load from the current screen density and appended to every pic.
        String imageSuffix = getImageSuffix();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing "skin" array throws inside the try and yields an empty list. An error
            // part-way keeps the items parsed so far.
            JSONArray jsonArray = (JSONArray) jsonObject.opt("skin");
            int count = jsonArray.length();
            JSONObject json;
            for (int i = 0; i < count; ++i){
                json = (JSONObject)jsonArray.get(i);
                ThemeInfo item = new ThemeInfo();
                item.name = json.optString("name");
                // For example, pic "a" becomes "a_h.jpg" on a density-1.5 screen and "a.jpg" at
                // density 3.0.
                item.pic = json.optString("pic") + imageSuffix;
                item.pkgName = json.optString("pkgName");
                // optInt gives 0 when size, version or main_version is missing or not a number.
                item.size = json.optInt("size");
                item.version = json.optInt("version");
                item.main_version = json.optInt("main_version");
                tempThemes.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also set here, though requestThemes overwrites themes with this same return value right
        // after.
        themes = tempThemes;
        return tempThemes;
    }

    /**
     * Overwrites theme_list.txt with the whole body as UTF-8; errors are only logged, which can
     * leave the old file or a partly written one.
     */
    private void saveThemeList(String jsonString){
        FileOutputStream fos = null;
        try {
            String dir = MediaStorage.getAppDir();
            MediaStorage.makeDir(dir);
            // This is the same directory and file name that readCachedThemeList reads, which is
            // how the network fallback finds the cached copy.
            File file = new File(dir, "theme_list.txt");
            fos = new FileOutputStream(file);
            fos.write(jsonString.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * getPackageInfo throws when the package is absent, so any exception means not installed.
     */
    public static boolean isPackageInstalled(Context context, String pkgName){
        boolean result = true;
        try{
            context.getPackageManager().getPackageInfo(pkgName, 0);
        }catch (Exception e){
            result = false;
        }
        return result;
    }

    /**
     * Density 1.0 gives "_m.jpg", 1.5 "_h.jpg", 2.0 "_x.jpg"; above 2.0 only ".jpg".
     */
    private String getImageSuffix(){
        String suffix = "";
        DisplayMetrics metrics = MyApplication.getInstance().getResources().getDisplayMetrics();
        // The bands include their upper bound: exactly 1.0 gives _m, above that up to 1.5 gives
        // _h, and up to 2.0 gives _x; density 0.75 also gives _m.
        if(metrics.density <= 1.0f) {
            suffix = "_m";
        } else if(metrics.density <= 1.5){
            suffix = "_h";
        } else if(metrics.density <= 2.0f){
            suffix = "_x";
        }
        suffix += ".jpg";
        return suffix;
    }

    private String fetchThemeListFromNetwork() {
        // Starts as "", not null, so callers can test the result with TextUtils.isEmpty alone.
        String jsonString = "";
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            URL url = new URL("http://www.vendor.example/apps/skin/touchmaster.json");
            connection = (HttpURLConnection) url.openConnection();
            // Connecting and each read are bounded at 20 s, so a stalled server ends in the cache.
            connection.setConnectTimeout(20*1000);
            connection.setReadTimeout(20*1000);
            // getResponseCode connects and sends the request, so an unreachable host or a timeout
            // throws here and lands in the catch.
            int responseCode = connection.getResponseCode();
            // A non-200 reply returns "" without reading the cache; only an exception falls back
            // to it.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader bufferedReader = new BufferedReader(isr);
                String strTemp = null;
                while (null != (strTemp = bufferedReader.readLine())) {
                    // Lines are joined without separators, which leaves JSON structure intact.
                    jsonString += strTemp;
                }
                // Only a non-empty body overwrites the cached copy.
                if(!TextUtils.isEmpty(jsonString))
                    saveThemeList(jsonString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one while reading the body, discards what was read and
            // returns the cached text, or "" if there is no cache.
            jsonString = readCachedThemeList();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return jsonString;
    }

    /**
     * Starts a background load unless one is already running; the listener gets the new list, or
     * null when nothing could be loaded, through a task posted on MyApplication's handler.
     */
    public void requestThemes(final boolean fromNetwork, final WeakReference<ThemeListener> listener){
        // While a load runs, further requests return at once and their listeners are never called.
        if(requesting) {
            AppLogger.logInfo("current is requesting theme list, return");
            return;
        }

        // Set before the task is queued, so a request made before the worker starts is already
        // turned away.
        requesting = true;

        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Overwrites themes with null when nothing could be loaded.
                themes = loadThemes(fromNetwork);
                // Cleared before the result is posted, so a listener can start a new request from
                // onThemesLoaded.
                requesting = false;

                // The listener is held weakly so a pending load does not keep it alive, and it is
                // skipped if already collected.
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            ThemeListener themeListener = listener.get();
                            if(themeListener != null)
                                themeListener.onThemesLoaded(themes);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the shared list itself, which is null until a load has produced one and again after
     * a load that found nothing.
     */
    public List<ThemeInfo> getThemes() {
        return themes;
    }

    public boolean isRequesting() {
        return requesting;
    }

    /**
     * Joins the file's lines without separators. makeDir runs first, so reading also creates the
     * directory, and any error, including a missing file, is only logged.
     */
    public String readCachedThemeList(){
        // Returns "" when the cache file does not exist yet.
        String jsonString = "";
        FileInputStream fis = null;
        try {
            String dir = MediaStorage.getAppDir();
            MediaStorage.makeDir(dir);
            File file = new File(dir, "theme_list.txt");
            fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String strTemp = null;
            while (null != (strTemp = bufferedReader.readLine())) {
                jsonString += strTemp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonString;
    }

	/**
	 * Receives the loaded list, or null when neither the network nor the cache gave any JSON.
	 */
	public interface ThemeListener{
		void onThemesLoaded(List<ThemeInfo> themes);
	}

}

package com.evrarel.frame.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

public class AppHelper {
	
    public static final String 	externalStoragePath	=	Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String appDirPath;
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    public static final String deviceModel = Build.MODEL;
    public static final String cacheDirPath;
    public static final boolean isApi14OrLater = (sdkVersion >= 14) ? true : false;
    public static final boolean isApi21OrLater =(sdkVersion >= 21) ? true : false;
    
    public static String tag = "DoMoKit";
    
    static {
    	// cacheDirPath must be assigned after appDirPath because it is built from it; for example,
    	// "/sdcard" gives "/sdcard/evrarel/" and then "/sdcard/evrarel/.cache/".
    	appDirPath = concat(externalStoragePath, File.separator, "evrarel", File.separator);
    	cacheDirPath = concat(appDirPath, ".cache", File.separator);
    }

	/**
	 * The tag names the preferences file, so an empty tag throws before any read; it returns 0 if
	 * no version was stored.
	 */
	public static int getVersion(Context ctx){
		if(TextUtils.isEmpty(tag)) {
			throw new IllegalArgumentException("未设置App版本号的TAG值");
		}
		SharedPreferences sharedPref = ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		return sharedPref.getInt("version", 0);
	}
	
	public static void setVersion(Context ctx, int version){
		if(TextUtils.isEmpty(tag)) {
			throw new IllegalArgumentException("未设置App版本号的TAG值");
		}
		SharedPreferences sharedPref = ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("version", version);
		// commit writes synchronously before returning.
		editor.commit();
	}
    
    /**
     * A null array gives an empty string, while a null element is appended as "null".
     */
    public static String concat(Object... parts) {
    	final StringBuffer sb = new StringBuffer();
    	if (parts != null) {
    		for (Object obj : parts) {
    			sb.append(obj);
    		}
    	}
    	return sb.toString();
    }
	public static final void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static final void showToastResId(Context context, int msgId){
		Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
	}

}

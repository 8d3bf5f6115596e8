/*
 * Asks ActivityManager to kill the background processes of this app's own package. The system acts
 * only on processes that are not in the foreground, and the call needs the
 * KILL_BACKGROUND_PROCESSES permission.
 */
package com.selsavan.point.shortcut;

import android.app.ActivityManager;
import android.content.Context;

import com.selsavan.point.MyApplication;

public class ProcessUtils {

	/**
	 * 杀死进程
	 */
	public static void killBackgroundApps(){
		ActivityManager am = (ActivityManager) MyApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(MyApplication.getInstance().getPackageName());
	}
}

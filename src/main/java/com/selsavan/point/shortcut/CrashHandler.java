/*
 * Once init runs, it becomes the default handler for uncaught exceptions on every thread,
 * replacing any handler set earlier. The context passed to init is kept in a field.
 */
package com.selsavan.point.shortcut;

import android.content.Context;
import android.os.Environment;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The external storage path is read once, when the class loads.
	 */
	private static final String sdcardPath = Environment.getExternalStorageDirectory().toString();

	private static CrashHandler instance = new CrashHandler();

	private Context context;
	
	public static CrashHandler getInstance() {
		return instance;
	}

	private CrashHandler() {
	}

	public void init(Context context) {
		this.context = context;
		// The previous default handler is not kept, so it is never called.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Writes the crash log, waits two seconds, then ends the process.
		AppLogger.saveCrashLog(ex);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}

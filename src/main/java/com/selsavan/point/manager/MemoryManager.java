/*
 * Wraps the activity service in one lazily made instance: one call reads the free memory in whole
 * megabytes, the other goes through the running processes and asks the system to kill the packages
 * of those ranked below a service, skipping this app.
 */
package com.selsavan.point.manager;

import android.app.ActivityManager;
import android.content.Context;

import com.selsavan.point.MyApplication;

import java.util.List;

/**
 * Reads the free memory and ends the background processes of other apps.
 */
public class MemoryManager {
    private static MemoryManager instance;
    private ActivityManager activityManager;
    private Context context;

    private MemoryManager() {
        // The application context is held, so the instance can outlive any activity.
        context = MyApplication.getInstance();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static MemoryManager getInstance() {
        if (instance == null) {
            synchronized (MemoryManager.class) {
                if (instance == null) {
                    instance = new MemoryManager();
                }
            }
        }
        return instance;
    }

    /**
     * Available memory in MB.
     */
    public long getAvailableMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // Integer division truncates; for example, 3,221,225,472 bytes gives 3072, and anything
        // under 1 MB gives 0.
        return info.availMem / (1024 * 1024);
    }

    /**
     * Kills the packages of every process less important than a service (cached and empty ones),
     * except this app.
     */
    public void cleanMemory() {
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // The system can return null here, and then nothing is killed.
        if (processes == null) {
            return;
        }
        String self = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // A larger importance number means a less important process, so anything at service
            // level or more important is skipped, as is an entry with no package list.
            if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
                    || process.pkgList == null) {
                continue;
            }
            for (String pkg : process.pkgList) {
                // One process can carry several packages; each is killed except this app's own.
                if (!self.equals(pkg)) {
                    activityManager.killBackgroundProcesses(pkg);
                }
            }
        }
    }
}

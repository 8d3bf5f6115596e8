/*
 * Wraps android.util.Log behind static level methods and writes crash traces to daily text files.
 * Each level method tags output as "small_point-" plus a key, except logError, which uses its tag
 * as given. Each also prefixes the message with the calling frame from callerTag, and the shared
 * static logDisabled switch turns all of them off. saveCrashLog hands the throwable to a
 * ThreadManager task. That task formats it with timestamp and stackTraceToString and appends it
 * through appendToLogFile to the file that getCrashLogPath names for today.
 */
package com.selsavan.point.shortcut;

import android.os.Environment;
import android.util.Log;

import com.selsavan.point.db.DataSave;
import com.selsavan.point.cache.MediaStorage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogger {

    /**
     * Shared switch read by every logcat method; while it is true they return without output.
     * Crash text still reaches the log file, because appendToLogFile does not check it.
     */
    public static boolean logDisabled = true;

    public static void logEmpty() {
        logInfo("","");
    }

    public static void logVerbose(String msg) {
        logVerbose("", msg);
    }

    public static void logVerbose(String key, String msg) {
        if (!logDisabled) {

            Log.v("small_point" + "-" + key, callerTag() + msg);
        }
    }

    public static void logDebug(String msg) {
        logDebug("", msg);
    }

    public static void logDebug(String key, String msg) {
        if (!logDisabled) {
            Log.d("small_point" + "-" + key, callerTag() + msg);
        }
    }

    /**
     * Unlike the other level methods, the tag is used unchanged, with no "small_point-" prefix; e
     * may be null, as logErrorMessage passes it.
     */
    public static void logError(String key, String msg, Throwable e) {
        if (!logDisabled)
            Log.e(key, callerTag() + msg, e);

    }


    public static void logInfo(String msg) {
        logInfo("", msg);

    }


    public static void logWarn(String key, String msg) {
        if (!logDisabled)
            Log.w("small_point" + "-" + key, callerTag() + msg);
    }


    public static void logSmallPoint(String msg) {
        logErrorMessage("small_point", msg);
    }


    public static void logInfo(String key, String msg) {
        if (!logDisabled)
            Log.i("small_point" + "-" + key, callerTag() + msg);

    }


    /**
     * Walks the current stack from the top and takes the first frame that is not native and whose
     * class is neither Thread nor exactly AppLogger. For thread 12 this gives a prefix such as
     * "[12: Foo.java : 40 : bar]---". If no frame qualifies, the prefix is empty.
     */
    private static String callerTag() {
        StackTraceElement els[] = Thread.currentThread().getStackTrace();
        if (els != null) {
            for (StackTraceElement el : els) {

                if (el.isNativeMethod() == false) {

                    if (el.getClassName().equals(Thread.class.getName()) == false) {

                        if (el.getClassName().equals(AppLogger.class.getName()) == false) {
                            return "[" + Thread.currentThread().getId() + ": " + el.getFileName() + " : "
                                    + el.getLineNumber() + " : " + el.getMethodName() + "]" + "---";
                        }
                    }
                }
            }

            return "";
        } else {
            return "";
        }

    }

    /**
     * Throws and catches an Exception only so that its printStackTrace shows the current call
     * path, headed by the label.
     */
    public static void printCallStack(String label) {
        try {
            throw new Exception("打印堆栈:" + label);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void logErrorMessage(String tag, String msg) {
        logError(tag, msg, null);
    }


    /**
     * 存储crash信息到文件
     */
    public static void saveCrashLog(final Throwable throwable) {
        logInfo("saveCrashLogInfo...11111......"+throwable.toString());
        // The formatting and file write run on a ThreadManager task, so the caller returns before
        // the entry is on disk.
        ThreadManager.getInstance().execute(new Runnable() { @Override public void run() {
            long traceNow = System.currentTimeMillis();
            DataSave.create(DataSave.save_type.save_to_sdcard).getLongOrDefault("log_save_time");
            // Records the time of this save under "log_save_time" in sdcard-backed DataSave
            // storage.
            DataSave.create(DataSave.save_type.save_to_sdcard).putLong("log_save_time", traceNow);

            logInfo("saveCrashLogInfo........."+throwable.toString());

            throwable.printStackTrace();

            // 添加上tag方便筛选
            String tag = callerTag();
            String msg = "small_point" + tag
                    + " [CRASH起始点] --> " + stackTraceToString(throwable) + "\n";
            // An entry is the timestamp, then the prefixed trace, then a newline, so entries from
            // one day accumulate in one file.
            msg = timestamp() + msg;
            appendToLogFile(msg);
        }});
    }


    public static String getCrashLogPath() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Environment.getExternalStorageDirectory();
        }

        // Creates the log directory if absent; the file is named from todayDate, giving one .txt
        // file per day.
        File dir = new File(MediaStorage.getLogDir());
        if (dir.exists() == false) {
            dir.mkdir();
        }

        String timestamp = todayDate();
        File file = new File(dir + File.separator + timestamp + ".txt");


        logSmallPoint("程序发生崩溃, 保存当前错误日志信息, 文件路径:" + file);
        return file.toString();
    }

    /**
     * synchronized serializes appends from concurrent tasks in this process. The writer opens in
     * append mode and is closed by try-with-resources; an IOException is only printed.
     */
    public synchronized static void appendToLogFile(String data) {
        try (FileWriter f = new FileWriter(getCrashLogPath(), true)) {
            f.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string for null, and also when any throwable in the cause chain is an
     * UnknownHostException, so such failures are saved with no trace text. Otherwise the full
     * printStackTrace output, causes included, is captured through a StringWriter.
     */
    public static String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        Throwable t = throwable;
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * A new SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    private static String timestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "[" + sdf.format(new Date(System.currentTimeMillis())) + "] ";
    }

    private static String todayDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(System.currentTimeMillis()));
    }


}

/*
 * Runs work on a shared pool of two background threads and reports completion on MyApplication's
 * handler. getInstance creates the single instance lazily. execute runs a task,
 * executeWithCallback adds a completion callback, and executeDelayed waits on a main-looper
 * handler before submitting to the pool.
 */
package com.selsavan.point.shortcut;

import android.os.Handler;
import android.os.Looper;

import com.selsavan.point.MyApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {

    private static ThreadManager instance;
    private ExecutorService executor;
    private Handler handler;

    private ThreadManager() {
        // This handler is used only to time delays; callbacks go through MyApplication's handler
        // instead.
        handler = new Handler(Looper.getMainLooper());
        // At most two tasks run at once; further tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(2);
    }

    public static ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }

        return instance;
    }

    public void execute(Runnable runnable) {
        if (executor == null || runnable == null) return;
        executor.submit(runnable);
    }

    public void executeWithCallback(final Runnable runnable, final Callback callback) {
        if (executor == null || runnable == null) return;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // The callback is posted only after run returns normally; if the task throws,
                // submit keeps the exception in the Future and no callback is posted.
                if (callback != null) {
                    MyApplication.getInstance().handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });
                }
            }
        });
    }

    public void executeDelayed(final Runnable runnable, long delayed, final Callback callback) {
        if (executor == null || runnable == null) return;

        // The delay is counted on the main looper before the task is queued, so if both threads
        // are busy the task starts later than the delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        runnable.run();
                        if (callback != null) {
                            MyApplication.getInstance().handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onComplete();
                                }
                            });
                        }
                    }
                });
            }
        }, delayed);
    }

    public interface Callback {
        void onComplete();
    }
}

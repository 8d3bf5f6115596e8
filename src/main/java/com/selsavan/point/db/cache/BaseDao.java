/*
 * Shares one SQLiteDatabase among nested callers by reference counting: the first open() fetches
 * the writable database from a DatabaseHelper on the application context, and the last matching
 * close() closes and drops it, so every open() needs exactly one close().
 */
package com.selsavan.point.db.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selsavan.point.MyApplication;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseDao {
    protected DatabaseHelper helper;
    protected SQLiteDatabase db;
    /**
     * Number of open() calls not yet matched by close(); db is non-null only while this count is
     * above zero.
     */
    private AtomicInteger openCount = new AtomicInteger();
    protected Context context = MyApplication.getInstance().getApplicationContext();

    protected BaseDao() {
        initHelper();
    }

    /**
     * 打开数据库
     */
    public synchronized boolean open() {
        if (openCount.incrementAndGet() == 1) {
            // Opening new database
            db = helper.getWritableDatabase();
        }
        return db == null || !db.isOpen() ? false : true;
    }

    /**
     * 关闭数据库
     */
    public synchronized boolean close() {
        if (openCount.decrementAndGet() == 0) {
            // Closing database
            db.close();
            db = null;
        }
        return db == null;
    }

    /**
     * init dataBase helper
     */
    public boolean initHelper() {
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        return helper != null;
    }
}

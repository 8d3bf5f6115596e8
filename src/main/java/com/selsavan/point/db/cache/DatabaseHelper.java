/*
 * Opens notification.db at version 1 and creates its notification table the first time the
 * database file is made.
 */
package com.selsavan.point.db.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. onCreate makes the "notification" table itself, the same table
 * NotificationDao.createTable describes, because the DAO makes it on a worker thread and its
 * first queries can come sooner.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "notification.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which does nothing, so a schema change
     * needs code there as well.
     */
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets both this and NotificationDao.createTable run without failing on an
        // existing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS notification ( _id INTEGER primary key autoincrement,  "
                + "notificationId INTEGER, title text, text text, package_name text, time text, "
                + "icon BLOB, preview BLOB, detail_info BLOB ); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }
}

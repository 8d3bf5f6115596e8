/*
 * Stores posted notifications in a "notification" table, one row per package name and notification
 * id, with icon, preview and detail data kept as serialized blobs and the time kept as text. Each
 * synchronous method brackets its work with the inherited open() and close(), and every method is
 * synchronized on the single instance, so nested calls such as an async task calling
 * findOldestId() only raise and lower the shared open count. The Async variants pass the work to
 * ThreadManager and deliver the outcome through the application's handler to a BooleanCallback or
 * CountCallback. Table creation is queued the same way from the constructor.
 */
package com.selsavan.point.db.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.selsavan.point.MyApplication;
import com.selsavan.point.DaoCallbacks.BooleanCallback;
import com.selsavan.point.DaoCallbacks.CountCallback;
import com.selsavan.point.model.PostedNotification;
import com.selsavan.point.model.NotificationStoreInfo;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.SerializeUtils;
import com.selsavan.point.shortcut.ThreadManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NotificationDao extends BaseDao {
    /**
     * Created lazily by getInstance() on its first call, which also queues table creation through
     * the constructor.
     */
    private static NotificationDao instance;

    /**
     * The BaseDao constructor has already built the helper by the time this body runs;
     * createTable() only hands the CREATE statement to ThreadManager instead of running it here.
     */
    protected NotificationDao() {
        createTable();
    }

    public static NotificationDao getInstance() {
        if (instance == null) {
            instance = new NotificationDao();
        }
        return instance;
    }

    /**
     * 更新
     */
    public synchronized int updateRow(NotificationStoreInfo storeInfo, ContentValues contentValues) {
        // Returns 0 without touching the database for a null record or a negative id, -1 if the
        // update throws, and otherwise the number of rows whose _id matched, which is 0 or 1
        // because _id is the primary key.
        if (storeInfo == null || storeInfo.getId() < 0) {
            return 0;
        }
        int rows = -1;
        open();
        try {
            // Matches by the autoincrement primary key, so the record must carry the _id that
            // save() or queryAll() set on it.
            String whereClause = "_id" + " = ? ";
            String[] whereArgs = { String.valueOf(storeInfo.getId()) };//?号代表一个参数，
            rows = db.update("notification", contentValues, whereClause, whereArgs);
            AppLogger.logInfo("更新行数 ：" + rows + ", title:" + storeInfo.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after a failure as well, so the open() above is always matched and the shared
            // count returns to its earlier value.
            close();
        }
        return rows;
    }

    /**
     * 删除ROW
     */
    public synchronized int deleteRow(NotificationStoreInfo infoIn) {
        // Uses the same return convention as updateRow: 0 for invalid input, -1 on error,
        // otherwise the number of rows removed.
        if (infoIn == null || infoIn.getId() < 0) {
            return 0;
        }
        int rows = -1;
        open();
        try {
            String whereClause = "_id" + " = ? ";
            String[] whereArgs = { String.valueOf(infoIn.getId()) };
            rows = db.delete("notification", whereClause, whereArgs);
            AppLogger.logInfo("删除行数 ：" + rows);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return rows;
    }

    /**
     * 根据包名和时间 删除数据行
     */
    public synchronized int deleteByPackageAndTime(PostedNotification infoIn) {
        // Removes the rows whose package name and time both equal the notification's; time is
        // compared against the decimal string that save() writes, so time 1500 matches the stored
        // text "1500". Returns 0 for null and -1 on error.
        if (infoIn == null) {
            return 0;
        }
        int rows = -1;
        open();
        try {
            String whereClause = "package_name" + " = ? and time = ? ";
            String[] whereArgs = { infoIn.getPackageName(),  String.valueOf(infoIn.getTime())};
            rows = db.delete("notification", whereClause, whereArgs);
            AppLogger.logInfo("删除行数 ：" + rows);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return rows;
    }

    /**
     * 根据包名删除数据库所有数据行
     */
    public synchronized int deleteByPackage(String packageName) {
        // Starts at 0 rather than -1, so a failure here reads the same as "nothing deleted" to
        // deleteByPackageAsync.
        int rows = 0;
        try {
            open();
            String whereClause = "package_name" + "=?";
            String[] whereArgs = {packageName};
            rows = db.delete("notification", whereClause, whereArgs);
            AppLogger.logInfo("删除行数 ：" + rows);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return rows;
    }

    /**
     * 插入或更新一条纪录
     */
    public synchronized long save(NotificationStoreInfo notificationStoreInfo)
    {
        // A null record is refused with -1, the same value the method returns when anything below
        // throws.
        if (notificationStoreInfo == null) {
            return -1;
        }
        try {
            open();
            // Icon, preview and detail info are stored as serialized byte arrays; queryAll() reads
            // back only detail_info.
            byte[] iconBytesBlob = SerializeUtils.serialize(notificationStoreInfo.getIcon());
            byte[] previewBlob = SerializeUtils.serialize(notificationStoreInfo.getPreview());
            byte[] detailInfoBlob = SerializeUtils.serialize(notificationStoreInfo.getDetailInfo());
            ContentValues values = new ContentValues();
            values.put("notificationId", notificationStoreInfo.getNotificationId());
            values.put("title", notificationStoreInfo.getTitle());
            values.put("text", notificationStoreInfo.getText());
            // Time is stored as text, so queryAll() parses it back with Long.valueOf and
            // deleteByPackageAndTime() binds String.valueOf of the time.
            values.put("time", String.valueOf(notificationStoreInfo.getTime()));
            values.put("package_name", notificationStoreInfo.getPackageName());
            values.put("icon", iconBytesBlob);
            values.put("preview", previewBlob);
            values.put("detail_info", detailInfoBlob);

            //查询包名下对应通知id的记录是否存在
            String tableName = "notification";
            // The upsert key is package name plus notificationId, not _id, so saving the same
            // notification id from the same package again overwrites the earlier row instead of
            // adding one.
            String selection = "package_name" + " = ? and " + "notificationId" + " = ? ";
            String[] selectionArgs = { notificationStoreInfo.getPackageName(), String.valueOf(notificationStoreInfo.getNotificationId()) };
            Cursor cursor = null;
            boolean isExist = false;
            try {
                cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);//返回所有列
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        isExist = true;
                        // Copies the existing row's _id into the record so the caller gets the
                        // stored row id back on the update path too.
                        notificationStoreInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (isExist) {  //存在对应的通知id，则更新
                String whereClause = "package_name = ? and notificationId = ? ";
                // Reuses selectionArgs, so the update hits exactly the rows the lookup matched;
                // values holds every stored column, so all fields are replaced.
                long rows = db.update("notification", values, whereClause, selectionArgs);
                AppLogger.logInfo("更新行id ：" + notificationStoreInfo.getId() + ", 行数:" + rows);
            } else {
                // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value
                // becomes the record's id and the return value; saveAsync turns -1 into false. For
                // example, the first save of package p with notification id 7 inserts and returns
                // a new row id such as 1, and a second save of p/7 finds row 1, updates it and
                // returns 1 again.
                long saveRowId = db.insert("notification", null, values);
                notificationStoreInfo.setId((int) saveRowId);
                AppLogger.logInfo("添加行id ：" + saveRowId);
            }
            return notificationStoreInfo.getId();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return -1;
    }

    /**
     * 获取包名
     */
    public synchronized List<String> queryPackageNames() {
        // Every distinct package name is gathered in the HashSet first, so duplicates across rows
        // collapse and the returned list has no defined order; an empty table gives an empty list.
        List<String> packageNameList = new ArrayList<>();
        HashSet<String> packageNameSet = new HashSet<>();
        open();
        Cursor cursor = null;
        try {
            String[] columnsFetch = {"package_name"};
            String orderBy = null;
            cursor = db.query("notification", columnsFetch, null, null, null, null, orderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        // The per-row try lets one unreadable row be logged and skipped without
                        // ending the scan.
                        String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                        packageNameSet.add(packageName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {//避免null异常
                cursor.close();
            }
            close();
        }
        for (String packName : packageNameSet) {
            packageNameList.add(packName);
        }
        return packageNameList;
    }

    /**
     * 查询指定应用 最旧一个数据行
     */
    public synchronized long findOldestId(String packageName) {

        // Returns the _id of the first row for the package when its rows are sorted by the time
        // column ascending, or -1 when the package has no rows or the query fails.
        open();
        Cursor cursor = null;
        try {
            String selection = "select * from " + "notification" + " where " + "package_name" + " = ?  order by " + "time";
            cursor = db.rawQuery(selection, new String[] { packageName });
            long id = -1;
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            AppLogger.logInfo("查询指定应用最旧一个数据行ID ：" + id);
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
            if (cursor != null) {//避免null异常
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * 删除指定应用 最旧一个数据行
     */
    public synchronized void deleteOldestAsync(final String packageName) {
        // The lookup and the delete each do their own open() and close(); when no row exists the
        // id is -1, and the delete then matches nothing. For example, rows for a package with
        // times 100 and 200 lead to the row with time 100 being removed.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final long id = findOldestId(packageName);
                int rows = -1;
                open();
                try {
                    String whereClause = " _id" + " = " + id;
                    rows = db.delete("notification", whereClause, null);
                    AppLogger.logInfo("删除指定应用数据行数 ：" + rows);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    close();
                }
            }
        });
    }

    /**
     * 查询指定应用 总数据行数
     */
    public synchronized void countAsync(final String packageName, final CountCallback callback) {
        // Counts the package's rows by running the full select and taking the cursor's row count;
        // the count, which stays 0 on failure, goes to the callback through the application's
        // handler, and a null callback is ignored.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int rows = 0;
                open();
                Cursor cursor = null;
                try {
                    String selection = "select * from " + "notification" + " where " + "package_name" + " = ? ";
                    cursor = db.rawQuery(selection, new String[] { packageName });
                    if (cursor != null) {
                        rows = cursor.getCount();
                    }
                    AppLogger.logInfo("查询应用纪录数据行数 ：" + rows);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    close();
                    if (cursor != null) {//避免null异常
                        cursor.close();
                    }
                }
                final int count = rows;
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(count);
                        }
                    }
                });
            }
        });
    }

    /**
     * 查询全部
     */
    public synchronized List<NotificationStoreInfo> queryAll() {
        // Builds one record per row; icon, preview and notificationId are not fetched, so those
        // fields are not filled in on the results.
        List<NotificationStoreInfo> list = new ArrayList<>();
        long before = System.currentTimeMillis();
        open();
        Cursor cursor = null;
        try {
            String[] columnsFetch = {"_id", "package_name", "text", "time", "title", "detail_info"};
            String orderBy = null;
            cursor = db.query("notification", columnsFetch, null, null, null, null, orderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // A row whose detail blob cannot be read or is not a NotificationDetailInfo
                    // throws here and is skipped, so the list can be shorter than the table.
                    try {
                        NotificationStoreInfo storeInfo = new NotificationStoreInfo();
                        storeInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        storeInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        storeInfo.setText(cursor.getString(cursor.getColumnIndex("text")));
                        storeInfo.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                        storeInfo.setDetailInfo((NotificationStoreInfo.NotificationDetailInfo) SerializeUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("detail_info"))));
                        try {
                            // A time that does not parse as a number only leaves the record's time
                            // unset; the record is still added.
                            long time = Long.valueOf(cursor.getString(cursor.getColumnIndex("time")));
                            storeInfo.setTime(time);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        list.add(storeInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {//避免null异常
                cursor.close();
            }
            close();
        }
        long after = System.currentTimeMillis();
        AppLogger.logInfo("queryALL delta : " + (int) (after - before));
        AppLogger.logInfo("查询行数 ：" + list.size());
        return list;
    }

    /**
     * 在线程中更新
     */
    public synchronized void updateRowAsync(final NotificationStoreInfo messageInfo, final ContentValues contentValues, final BooleanCallback callback) {
        // Invalid input is answered on the calling thread without scheduling work; otherwise
        // updateRow runs through ThreadManager, and the callback gets true only when at least one
        // row changed, so both the -1 error and the 0 no-match cases report false.
        if (messageInfo == null || messageInfo.getId() < 0) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final long rows = updateRow(messageInfo, contentValues);
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(rows > 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * 在线程中删除
     */
    public synchronized void deleteRowAsync(final NotificationStoreInfo infoIn, final BooleanCallback callback) {
        // Follows the same pattern as updateRowAsync: invalid input gets false immediately, and
        // deleteRow's -1 or 0 both become false.
        if (infoIn == null || infoIn.getId() < 0) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final long rows = deleteRow(infoIn);
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(rows > 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * 删除全部数据
     */
    public synchronized void deleteAllAsync(final BooleanCallback callback) {
        // A delete with a null where clause removes every row and returns how many it removed, so
        // an already empty table reports false, as does a failure that leaves rows at -1.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                open();
                long rows = -1;
                try {
                    rows = db.delete("notification", null, null);
                    AppLogger.logInfo("删除所有数据行数 ：" + rows);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    close();
                }
                final long deleteReturn = rows;
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(deleteReturn > 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * 在线程中保存
     */
    public synchronized void saveAsync(final NotificationStoreInfo messageInfo, final BooleanCallback callback) {
        // Reports true for any returned id of 0 or above, because save() returns -1 both when it
        // refuses input and when it fails.
        if (messageInfo == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final long rows = save(messageInfo);
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(rows >= 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * 在线程中删除某一包名
     */
    public synchronized void deleteByPackageAsync(final String packageName, final BooleanCallback callback) {
        // Has no up-front check, so any package name is passed straight to deleteByPackage; the
        // callback gets true only when rows were removed.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final long rows = deleteByPackage(packageName);
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(rows > 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * 根据包名和时间 删除数据行的回调
     */
    public synchronized void deleteByPackageAndTimeAsync(final PostedNotification messageInfo, final BooleanCallback callback) {
        // A null notification is answered with false before any work is scheduled; otherwise the
        // callback gets true only when the package-and-time delete removed at least one row.
        if (messageInfo == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final long rows = deleteByPackageAndTime(messageInfo);
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(rows > 0);
                        }
                    }
                });
            }
        });
    }

    public synchronized void createTable() {
        // The statement runs inside ThreadManager with its own open() and close(), and IF NOT
        // EXISTS leaves an existing table and its rows untouched, so it can run on every
        // construction.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                open();
                try {
                    StringBuilder sqlBuffer = new StringBuilder();
                    // These column names must stay identical to the literal names the queries and
                    // ContentValues above use, since every access refers to them by string.
                    sqlBuffer.append("CREATE TABLE IF NOT EXISTS ")
                            .append("notification")
                            .append(" ( ")
                            .append("_id")
                            .append(" INTEGER primary key autoincrement,  ")
                            .append("notificationId")
                            .append(" INTEGER, ")
                            .append("title")
                            .append(" text, ").append("text")
                            .append(" text, ")
                            .append("package_name")
                            .append(" text, ")
                            .append("time")
                            .append(" text, ")
                            .append("icon")
                            .append(" BLOB, ")
                            .append("preview")
                            .append(" BLOB, ")
                            .append("detail_info")
                            .append(" BLOB ")
                            .append("); ");
                    String sql = sqlBuffer.toString();
                    AppLogger.logInfo("创建表：" + sql);
                    db.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    close();
                }
            }
        });
    }
}

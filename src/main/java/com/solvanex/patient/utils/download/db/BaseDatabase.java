/*
 * Wraps the shared download database behind protected query, insert, update and delete helpers
 * that subclasses call with a DatabaseInfo naming the table and its clauses. Each helper first
 * fetches a handle through getRDB or getWDB, returns a sentinel value when that handle is null,
 * and turns an exception into a log line plus a sentinel, so callers check return values instead
 * of catching errors. The public transaction methods expose begin, mark-successful and end on the
 * same handles for callers that group several writes.
 */
package com.solvanex.patient.utils.download.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvanex.patient.Oranger;
import com.orhanobut.logger.Logger;

public abstract class BaseDatabase {

    /**
     * Returns an open cursor that the caller must close, or null when there is no readable handle
     * or the query throws. Null fields in info drop that clause, so an info from getEmptyInfo
     * alone selects every row.
     */
    protected final Cursor query(DatabaseInfo info) {
        if (getRDB() == null) {
            return null;
        }
        try {
            Cursor cursor = getRDB().query(info.tableName, null, info.whereClause, info.selectionArgs, info.groupBy, info.having, info.orderBy, info.limit);
            return cursor;
        } catch (Exception e) {
            Logger.t(5).e("query record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
            return null;
        }
    }

    /**
     * Returns the affected row count on success, 0 when there is no writable handle and -1 when
     * the update throws, so 0 and -1 signal different failures.
     */
    protected final int update(DatabaseInfo info, ContentValues values) {
        if (getWDB() == null) {
            return 0;
        }

        try {
            return getWDB().update(info.tableName, values, info.whereClause, info.selectionArgs);
        } catch (Exception e) {
            Logger.t(5).e("update record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
            return -1;
        }

    }

    protected final void delete(DatabaseInfo info) {
        if (getWDB() == null) {
            return;
        }
        try {
            int rows = getWDB().delete(info.tableName, info.whereClause, info.selectionArgs);
            Logger.t(1).d(info.tableName + " " + info.whereClause + " " + info.selectionArgs);
            Logger.t(1).d("delete: " + rows + " rows deleted");
        } catch (Exception e) {
            Logger.t(5).e("delete record failed,error:"
                    + (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    /**
     * Clears every row with a raw statement; tableName is concatenated into the SQL, so it must be
     * one of the table constants.
     */
    protected final void deleteAll(String tableName) {
        if (getWDB() == null) {
            return;
        }

        try {
            getWDB().execSQL("delete from " + tableName);
        } catch (Exception e) {
            Logger.t(1).d("delete record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    protected final long insert(DatabaseInfo info, ContentValues values) {
        if (getWDB() == null) {
            return -1;
        }

        //insert
        try {
            return getWDB().insert(info.tableName, null, values);
        } catch (Exception e) {
            Logger.t(1).d("insert record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
            return -1;
        }
    }

    protected final long insertOrThrow(DatabaseInfo info, ContentValues values) {
        if (getWDB() == null) {
            return -1;
        }

        //insert
        try {
            return getWDB().insertOrThrow(info.tableName, null, values);
        } catch (Exception e) {
            Logger.t(1).d("insertOrThrow record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
            //如果出现异常，则进行查询当前条记录是否存在，如果存在返回成功标志，否则返回失败标志
            Cursor cursor = getRDB().query(info.tableName, null, null, null, null, null, null);
            if (cursor == null) {
                return -1;
            }

            if (cursor.getCount() == 0) {
                cursor.close();
                return -1;
            }

            int count = 0;
            boolean isExist = false;
            while (cursor.moveToNext()) {
                count++;
                String url = cursor.getString(cursor.getColumnIndex(DownloadDataDB.COLUMN_URL));
                if (url.equals(values.get(DownloadDataDB.COLUMN_URL))) {
                    isExist = true;
                    break;
                }
            }
            cursor.close();
            return isExist ? count : -1;
        }
    }

    //transaction for read
    public void beginReadTransaction() {
        if (getRDB() == null) {
            return;
        }
        getRDB().beginTransaction();
    }

    /**
     * Must pair with beginReadTransaction; if setReadTransactionSuccessful was not called first,
     * ending the transaction rolls back its changes.
     */
    public void endReadTransaction() {
        if (getRDB() == null) {
            return;
        }
        getRDB().endTransaction();
    }

    public void setReadTransactionSuccessful() {
        if (getRDB() == null) {
            return;
        }
        getRDB().setTransactionSuccessful();
    }

    //transaction for writable
    public void beginWriteTransaction() {
        if (getWDB() == null) {
            return;
        }
        getWDB().beginTransaction();
    }

    public void endWriteTransaction() {
        if (getWDB() == null) {
            return;
        }
        getWDB().endTransaction();
    }

    /**
     * Only a call between beginWriteTransaction and endWriteTransaction makes endWriteTransaction
     * commit; without it the writes are rolled back.
     */
    public void setWriteTransactionSuccessful() {
        if (getWDB() == null) {
            return;
        }
        getWDB().setTransactionSuccessful();
    }

    /**
     * 得到只有表名的info
     *
     * @param tablename 表名
     */
    protected DatabaseInfo getEmptyInfo(String tablename) {
        DatabaseInfo info = new DatabaseInfo();
        info.tableName = tablename;
        return info;
    }

    /**
     * Both accessors are synchronized on this object and ask the single shared helper on every
     * call instead of caching a handle.
     */
    protected synchronized SQLiteDatabase getRDB() {
        return DatabaseOpenHelper.getInstance(Oranger.S_CONTEXT).getReadableDatabase();
    }

    protected synchronized SQLiteDatabase getWDB() {
        return DatabaseOpenHelper.getInstance(Oranger.S_CONTEXT).getWritableDatabase();
    }
}

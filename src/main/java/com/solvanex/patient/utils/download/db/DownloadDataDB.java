/*
 * Maps the download table to DownloadData objects and back. The list and lookup methods build a
 * DatabaseInfo from getEmptyInfo, run it through the inherited query, copy each row with setField
 * and close the cursor in finally. The queryBy methods instead hand the open cursor to the caller.
 * Writes go through getContentValue and the inherited insertOrThrow, update and delete helpers.
 */
package com.solvanex.patient.utils.download.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class DownloadDataDB extends BaseDatabase {

    /**
     * These names must match the schema in DatabaseOpenHelper; file_path, network_type and
     * request_time are used as literals instead.
     */
    public final static String TABLE = "download";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_TOTAL_SIZE = "total_size";
    public static final String COLUMN_DOWNLOAD_STATUS = "download_status";
    public static final String COLUMN_AUTO_DOWNLOAD = "auto_download";
    public static final String COLUMN_DISPATCHER_COUNT = "dispatcher_count";
    public static final String COLUMN_FAILED_COUNT = "failed_count";

    public DownloadDataDB() {

    }

    /**
     * Returns null, not an empty list, when the table is empty or the query fails, so callers must
     * check for null before iterating.
     */
    public ArrayList<DownloadData> queryAll() {
        ArrayList<DownloadData> download_data = new ArrayList<>();
        Cursor cursor = query(getEmptyInfo(TABLE));
        try {
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadData data = new DownloadData();
                setField(cursor, data);
                download_data.add(data);
                cursor.moveToNext();
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return download_data;
    }

    public List<DownloadData> queryAdDownload(){
        ArrayList<DownloadData> download_data = new ArrayList<>();
        DatabaseInfo info = getEmptyInfo(TABLE);
        info.whereClause = " adInfo != NULL";
        Cursor cursor = query(info);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadData data = new DownloadData();
                setField(cursor, data);
                download_data.add(data);
                cursor.moveToNext();
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return download_data;
    }

    /**
     * Selects rows whose download_status is 3, the same value isDownloadFinished tests, and
     * returns null when there are none.
     */
    public List<DownloadData> queryFinishedDownload(){
        ArrayList<DownloadData> download_data = new ArrayList<>();
        DatabaseInfo info = getEmptyInfo(TABLE);
        info.whereClause = " download_status = " + String.valueOf(3);
        Cursor cursor = query(info);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadData data = new DownloadData();
                setField(cursor, data);
                download_data.add(data);
                cursor.moveToNext();
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return download_data;
    }

    /**
     * Reads only the first row matching url, and url is unique, so there is at most one. It
     * returns true only when that row's download_status is 3; a missing row or a failed query
     * gives false.
     */
    public boolean isDownloadFinished(String url) {
        Cursor cursor = queryByUrl(url);
        boolean isFinished = false;
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long download_status = cursor.getLong(cursor.getColumnIndex(DownloadDataDB.COLUMN_DOWNLOAD_STATUS));
                if (3L == download_status) {
                    isFinished = true;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isFinished;
    }

    /**
     * Returns the stored record for url, or null when no row matches or the query fails.
     */
    public DownloadData isExist(String url) {
        DownloadData downloadData = new DownloadData();
        Cursor cursor = queryByUrl(url);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            setField(cursor, downloadData);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadData;
    }

    /**
     * Each queryBy method returns an open cursor, or null, that the caller must close. File name
     * and url are bound as arguments, while the id is concatenated into the clause.
     */
    public Cursor queryByFileName(String fileName) {
        DatabaseInfo info = getEmptyInfo(TABLE);
        info.whereClause = COLUMN_FILE_NAME + "=?";
        // String.valueOf turns a null fileName into the text "null", so a null argument matches
        // rows whose name is literally that text instead of failing.
        info.selectionArgs = new String[]{String.valueOf(fileName)};
        return query(info);
    }

    public Cursor queryByUrl(String url) {
        DatabaseInfo info = getEmptyInfo(TABLE);
        info.whereClause = COLUMN_URL + "=?";
        info.selectionArgs = new String[]{String.valueOf(url)};
        return query(info);
    }

    public Cursor queryById(long id) {
        DatabaseInfo info = getEmptyInfo(TABLE);
        info.whereClause = COLUMN_ID + "=" + String.valueOf(id);
        return query(info);
    }

    /**
     * Leaves id out so that AUTOINCREMENT assigns it on insert; a null data yields empty values.
     */
    protected ContentValues getContentValue(DownloadData data) {
        ContentValues values = new ContentValues();
        if (data != null) {
            values.put(COLUMN_FILE_NAME, data.file_name);
            values.put("file_path", data.file_path);
            values.put(COLUMN_URL, data.url);
            values.put(COLUMN_TOTAL_SIZE, data.total_size);
            values.put("network_type", data.network_type);
            values.put("request_time", data.request_time);
            values.put(COLUMN_DOWNLOAD_STATUS, data.download_status);
            values.put(COLUMN_AUTO_DOWNLOAD, data.auto_download);
            values.put(COLUMN_DISPATCHER_COUNT, data.dispatcher_count);
        }
        return values;
    }

    //===================================================数据库操作===========================================================================================//

    public long insertDownloadData(DownloadData downloadData) {
        // Returns the new row id. When the url already exists it returns the position value from
        // insertOrThrow's fallback, and otherwise -1.
        return insertOrThrow(getEmptyInfo(TABLE), getContentValue(downloadData));
    }

    /**
     * Both update methods discard the row count that update returns.
     */
    public void updateDwonloadDataById(long id, ContentValues values) {
        updateDownloadData(values, COLUMN_ID + "=" + String.valueOf(id), null);
    }

    public void updateDownloadData(ContentValues values, String where, String[] selectionArgs) {
        DatabaseInfo info = getEmptyInfo(TABLE);
        info.whereClause = where;
        info.selectionArgs = selectionArgs;
        update(info, values);
    }

    public void deleteDownloadDataById(long id) {
        // Negative ids are ignored, but id 0 still issues a delete. The schema trigger then
        // removes the matching download_detail rows.
        if (id < 0) return;
        DatabaseInfo info = getEmptyInfo(TABLE);
        info.whereClause = COLUMN_ID + "=" + String.valueOf(id);
        info.selectionArgs = null;
        delete(info);
    }

    /**
     * Returns 0 for a non-positive id, a missing row or a failed query; otherwise it returns the
     * stored total_size read as an int.
     */
    public int queryTotalSize(long queryId) {
        if (queryId <= 0) {
            Logger.t(1).d("postDownloadRequest, mDownloadTableId is smaller than zero,we didn't need download,make sure DB operator is right.");
            return 0;
        }
        Cursor cursor = queryById(queryId);
        if (cursor == null) {
            Logger.t(1).d("postDownloadRequest, mDownloadTableId is bigger than zero,but can't query any record from DB.give up download.");
            return 0;
        }
        try {
            if (cursor.getCount() == 0) {
                return 0;
            } else {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadDataDB.COLUMN_TOTAL_SIZE));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Looks up columns by name, so column order does not matter, but the cursor needs each of
     * these ten columns; the three literal names must match the schema.
     */
    protected void setField(Cursor cursor, DownloadData data) {
        data.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
        data.file_name = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME));
        data.file_path = cursor.getString(cursor.getColumnIndex("file_path"));
        data.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
        data.total_size = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_SIZE));
        data.network_type = cursor.getLong(cursor.getColumnIndex("network_type"));
        data.request_time = cursor.getLong(cursor.getColumnIndex("request_time"));
        data.download_status = cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STATUS));
        data.auto_download = cursor.getInt(cursor.getColumnIndex(COLUMN_AUTO_DOWNLOAD));
        data.dispatcher_count = cursor.getInt(cursor.getColumnIndex(COLUMN_DISPATCHER_COUNT));
    }
}

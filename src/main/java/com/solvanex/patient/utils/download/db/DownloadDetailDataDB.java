/*
 * Stores per-piece progress for a download in download_detail. Each row is keyed by its parent
 * download_id and a download_index and records a byte range and the bytes received. Lookups return
 * open cursors through queryInternal, and queryCompleteSize folds them into a total. Rows are
 * removed either here by download_id or by the schema trigger when the parent download row is
 * deleted.
 */
package com.solvanex.patient.utils.download.db;

import android.content.ContentValues;
import android.database.Cursor;

public class DownloadDetailDataDB extends BaseDatabase {

    public static final String TABLE = "download_detail";
    public static final String COLUMN_DOWNLOAD_ID = "download_id";
    public static final String COLUMN_DOWNLOAD_INDEX = "download_index";
    public static final String COLUMN_FROM_POSITION = "from_position";
    public static final String COLUMN_TO_POSITION = "to_position";
    public static final String COLUMN_BUFFER_RECEIVED = "buffer_received";

    public DownloadDetailDataDB() {
    }


    /**
     * Both ids must be positive, so an index of 0 returns null without querying; the values are
     * bound as selection arguments.
     */
    public Cursor querySingle(long downloadId, long downloadIndex) {
        if (downloadId <= 0 || downloadIndex <= 0) {
            return null;
        }
        String selection = String.format("%s = ? and %s = ? ", COLUMN_DOWNLOAD_ID, COLUMN_DOWNLOAD_INDEX);
        return queryInternal(selection, new String[]{downloadId + "", downloadIndex + ""});
    }

    public Cursor queryMultiple(long downloadId) {
        if (downloadId <= 0) {
            return null;
        }

        String selection = String.format("%s = ? ", COLUMN_DOWNLOAD_ID);
        return queryInternal(selection, new String[]{downloadId + ""});
    }

    /**
     * Sums buffer_received over every piece of the download: pieces holding 100 and 250 bytes give
     * 350. No rows, a non-positive id or a failed query give 0.
     */
    public long queryCompleteSize(long downloadId) {
        long size = 0;
        Cursor cursor = queryMultiple(downloadId);

        if (cursor == null) {
            return 0;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            size += cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_BUFFER_RECEIVED));
            cursor.moveToNext();
        }
        cursor.close();

        return size;
    }

    private Cursor queryInternal(String selection, String[] selectionArgs) {
        DatabaseInfo info = getEmptyInfo(TABLE);
        info.whereClause = selection;
        info.selectionArgs = selectionArgs;
        return query(info);
    }

    //======================================================数据库操作===================================================================================//

    public long insertDownloadSubData(DownloadSubData downloadSubData) {
        // Uses the plain insert, so a failure is logged and returns -1 instead of throwing.
        return insert(getEmptyInfo(TABLE), getContentValue(downloadSubData));
    }

    /**
     * Passes through update's result: rows changed, 0 without a writable database, or -1 on error.
     */
    public int updateDownloadSubData(ContentValues values, String where, String[] selectionArgs) {
        DatabaseInfo info = getEmptyInfo(TABLE);
        info.whereClause = where;
        info.selectionArgs = selectionArgs;
        return update(info, values);
    }

    /**
     * id is matched against download_id, so this removes every piece of one download, not a single
     * detail row.
     */
    public void deleteDownloadSubDataById(long id) {
        if (id <= 0)
            return;
        DatabaseInfo info = getEmptyInfo(TABLE);
        info.whereClause = COLUMN_DOWNLOAD_ID + "=" + String.valueOf(id);
        info.selectionArgs = null;
        delete(info);
    }

    protected ContentValues getContentValue(DownloadSubData subData) {
        ContentValues values = new ContentValues();
        if (subData != null) {
            values.put(COLUMN_DOWNLOAD_ID, subData.download_id);
            values.put(COLUMN_DOWNLOAD_INDEX, subData.download_index);
            values.put(COLUMN_FROM_POSITION, subData.from_position);
            values.put(COLUMN_TO_POSITION, subData.to_position);
            values.put(COLUMN_BUFFER_RECEIVED, subData.buffer_received);
        }
        return values;
    }
}

/*
 * Owns the on-disk download database: it hands out one shared helper and, on first open, creates
 * the download and download_detail tables plus a trigger that deletes detail rows when their
 * download row is deleted. Table statements run before trigger statements, all in one transaction,
 * so a failure leaves no partial schema and is raised as an SQLException.
 */
package com.solvanex.patient.utils.download.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.orhanobut.logger.Logger;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "download.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Process-wide helper created lazily by getInstance; it keeps the Context passed on the first
     * call.
     */
    private static DatabaseOpenHelper g_DBOpenHelper = null;

    private DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseOpenHelper getInstance(Context context) {
        if (g_DBOpenHelper == null) {
            g_DBOpenHelper = new DatabaseOpenHelper(context);
        }
        return g_DBOpenHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            Logger.t(1).d("create database");
            for (String sql : SQLScript.TABLE_SQL) {
                db.execSQL(sql);
            }
            for (String sql : SQLScript.TRIGGER_SQL) {
                db.execSQL(sql);
            }
            // Marking success before endTransaction runs in finally is what commits. On an
            // exception the mark is skipped, and endTransaction rolls back every statement.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("create database failed...");
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    private static class SQLScript {
        /**
         * url is UNIQUE, so inserting a second row with the same url fails, which sends
         * BaseDatabase.insertOrThrow into its lookup fallback.
         */
        private static final String DOWNLOAD_TABLE = "CREATE TABLE IF NOT EXISTS download (id INTEGER PRIMARY KEY AUTOINCREMENT,file_name TEXT NOT NULL,file_path TEXT NOT NULL,url TEXT UNIQUE NOT NULL,total_size INTEGER DEFAULT 0,network_type INTEGER,request_time INTEGER,download_status INTEGER DEFAULT 0,auto_download INTEGER DEFAULT 1 , dispatcher_count INTEGER DEFAULT 1 , failed_count INTEGER DEFAULT 0);";

        private static final String DOWNLOAD_DETAIL_TABLE = "CREATE TABLE IF NOT EXISTS download_detail(id INTEGER PRIMARY KEY AUTOINCREMENT,download_id INTEGER NOT NULL,download_index INTEGER NOT NULL,from_position INTEGER NOT NULL,to_position INTEGER NOT NULL,buffer_received INTEGER NOT NULL);";

        //if delete the download item, we should delete related sub datas
        private static final String DOWNLOAD_TRIGGER = "CREATE TRIGGER IF NOT EXISTS download_trigger "
                + "DELETE ON " + DownloadDataDB.TABLE + " "
                + "BEGIN "
                + "DELETE FROM " + DownloadDetailDataDB.TABLE + " "
                + "where " + DownloadDetailDataDB.COLUMN_DOWNLOAD_ID + " = " + "old.id;"
                + "END;";

        private static final String[] TABLE_SQL = new String[]{
                DOWNLOAD_TABLE,
                DOWNLOAD_DETAIL_TABLE,
        };
        private static final String[] TRIGGER_SQL = new String[]{
                DOWNLOAD_TRIGGER,
        };
    }
}

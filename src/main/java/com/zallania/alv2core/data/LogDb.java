/*
 * Opens the log database file and holds a single SQLiteDatabase handle, which callers reach
 * through getDb after openWrite or openRead. A transaction runs setTransaction, then commit to
 * mark success, then endTransanction; ending without commit rolls the work back.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDb extends SQLiteOpenHelper {
    private static final String FILE = "log_db.db";
    private static final int VERSION = 1;

    private SQLiteDatabase db;

    public LogDb(Context context) {
        super(context, FILE, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation reuses the upgrade path, so a new file and an upgraded file get the same
        // schema.
        onUpgrade(db, 0, VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {
            db.execSQL("drop table audit_log");
        } catch (Exception e) {
            // table may not exist yet
        }

        db.execSQL(
            String.format("create table audit_log (%s)",
                "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ",date INTEGER"
                    + ",room_type INTEGER(1)"
                    + ",battery INTEGER(1)"
                    + ",ng_count INTEGER(1)"
                    + ",dead_status INTEGER(1)"
                    + ",room INTEGER"
                    + ",error INTEGER(1)"
            )
        );

    }

    public void openWrite() {
        db = getWritableDatabase();
    }

    public void openRead() {
        db = getReadableDatabase();
    }

    public void setTransaction() {
        db.beginTransaction();
    }

    public void commit() {
        db.setTransactionSuccessful();
    }

    public void endTransanction() {
        db.endTransaction();
    }

    @Override
    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public SQLiteDatabase getDb() {
        return db;
    }
}

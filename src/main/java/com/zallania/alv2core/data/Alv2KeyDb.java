/*
 * Opens the local key database at schema version 14 and builds or migrates its tables. A fresh
 * database runs the upgrade path from version 0, which creates alv2_key with the room2 slots
 * inline and then aes_key. Databases below version 12 gain the five room2 columns, have each key's
 * rows copied in from the separate room2 table, and then drop that table. Every database below
 * version 14 gets aes_key and its mac index.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class Alv2KeyDb extends SQLiteOpenHelper{

    private static final String FILE = "alv2_key_db.db";
    private static final int VERSION = 14;
    
    public Alv2KeyDb(Context context) {
        super(context, FILE, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passing 0 as the old version reuses onUpgrade for creation. newVersion is not read
        // there.
        onUpgrade(db, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // create alv2_key
        if (oldVersion == 0) {
            db.execSQL(String.format("create table alv2_key (%s)",
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "basic BLOB,"
                            + "ext1  BLOB,"
                            + "ext2  BLOB,"
                            + "free  BLOB,"
                            + "pos   BLOB,"
                            + "room INTEGER,"
                            + "room2_1 INTEGER,room2_2 INTEGER,room2_3 INTEGER,room2_4 INTEGER,room2_5 INTEGER,"
                            + "ci INTEGER,"
                            + "co INTEGER,"
                            + "tz INTEGER,"
                            + "key_name TEXT,"
                            + "created INTEGER"));
        } else if (oldVersion < 12) {

            // alter table
            db.execSQL("alter table alv2_key add column room2_1 INTEGER default 0");
            // The default of 0 makes existing rows read as having empty slots until the copy below
            // fills them.
            db.execSQL("alter table alv2_key add column room2_2 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_3 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_4 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_5 INTEGER default 0");

            // alter records
            Cursor cKey = db.query("alv2_key", new String[]{"_id"}, null, null, null, null, null);
            while (cKey.moveToNext()) {
                long id = cKey.getLong(cKey.getColumnIndex("_id"));
                // Collects up to five rooms per key from the room2 table in query order. Extra
                // rows are read but skipped, and unused slots stay 0, which Alv2Key treats as
                // empty.
                Cursor cRoom2 = db.query("room2", new String[]{"alv2_key_id", "room"},
                        "alv2_Key_id=?", new String[]{String.valueOf(id)}, null, null, null);

                int num = 0;
                long[] room2 = new long[Alv2Key.ROOM2_MAX];
                while (cRoom2.moveToNext()) {
                    if (num < room2.length) {
                        room2[num++] = cRoom2.getLong(cRoom2.getColumnIndex("room"));
                    }
                }

                // Values are bound as strings, and the INTEGER column affinity stores them as
                // numbers.
                db.execSQL(String.format(Locale.US, "update alv2_key set room2_1=?, room2_2=?, room2_3=?, room2_4=?, room2_5=? where %s=?"
                        , android.provider.BaseColumns._ID)
                        , new String[]{
                                String.valueOf(room2[0])
                                ,String.valueOf(room2[1])
                                ,String.valueOf(room2[2])
                                ,String.valueOf(room2[3])
                                ,String.valueOf(room2[4])
                                ,String.valueOf(id)
                });
                cRoom2.close();
            }
            cKey.close();

            // drop table room2
            db.execSQL("drop table room2");
        }

        // create aes_key
        if (oldVersion < 14) {
            // This step runs after either path above, so databases at versions 0 through 13 all
            // get aes_key. A database already at version 14 never reaches onUpgrade.
            db.execSQL(String.format("create table aes_key (%s)",
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "mac TEXT,"
                            + "key BLOB,"
                            + "co INTEGER,"
                            + "created INTEGER"));
            // A non-unique index on mac serves the lookups in AesKey.find and update.
            db.execSQL("create index mac_index on aes_key (mac)");
        }
    }
}

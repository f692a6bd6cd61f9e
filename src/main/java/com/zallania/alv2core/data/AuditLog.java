/*
 * Models one audit record and converts it between an 8-byte packed form, a row of the audit_log
 * SQLite table and plain fields. A record is built either from received bytes or from a cursor
 * row. insert writes the record and keeps the new row id, which delete later uses to remove that
 * row. Static helpers read all rows, fetch one row by id, clear the table, or trim old rows so the
 * newest are kept. The column names here must match the table that LogDb creates.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AuditLog {
    public static final int SRC_LENGTH = 8;
    /**
     * Upper bound on the number of rows one deleteOverData call removes.
     */
    private static final int MAX_DELETE = 500;
    private static final String TABLE = "audit_log";

    private static final String DATE = "date";
    private static final String ROOM_TYPE = "room_type";
    private static final String BATTERY = "battery";
    private static final String NG_COUNT = "ng_count";
    private static final String DEAD_STATUS = "dead_status";
    private static final String ROOM = "room";
    private static final String ERROR = "error";

    private static final String TAG = AuditLog.class.getSimpleName();

    /**
     * Row id, which stays 0 until insert or a cursor sets it; delete on a fresh record therefore
     * matches no row, because AUTOINCREMENT ids start at 1.
     */
    private long _id;
    private Date date;
    private int roomType;
    private byte battery;
    private int ngCount;
    private boolean deadBolt;
    private long room;
    private boolean error;

    public AuditLog() {
    }

    public AuditLog(Date date, int roomType, int room) {
        this.date = date;
        this.roomType = roomType;
        this.room = room;
    }

    /**
     * Bytes 0-3 pack year-2000 (7 bits), month (4), day (5), hour (5), minute (6), battery (2), NG
     * count (2) and a dead-bolt bit; byte 4 is room type; bytes 5-7 hold a 20-bit room and an
     * error bit. Any other length leaves every field at its default, with date null.
     */
    public AuditLog(byte[] data) {
        if (data.length != SRC_LENGTH) {
            return;
        }
        // Example: data[0]=0x31 and data[1]=0x2F give year 24 (2024), month (1<<3)|1 = 9 and day
        // 15. Calendar months are zero-based, which is why month - 1 is passed below.
        int year = (data[0] & 0xff) >>> 1;
        int month = ((data[0] & 0x01) << 3) | ((data[1] & 0xff) >>> 5);
        int day = data[1] & 0x1f;
        int hour = (data[2] & 0xff) >>> 3;
        int min = ((data[2] & 0x07) << 3) | ((data[3] & 0xff) >>> 5);
        Calendar cal = Calendar.getInstance();
        cal.set(2000 + year, month - 1, day, hour, min);
        this.date = cal.getTime();

        this.battery = (byte)((data[3] & 0x18) >>> 3);
        this.ngCount = (data[3] & 0x06) >>> 1;
        this.deadBolt = (data[3] & 0x01) == 1;
        this.roomType = data[4] & 0xff;

        // Room takes all of byte 5, all of byte 6 and the top nibble of byte 7: bytes
        // 0x01,0x23,0x45 give 0x1000|0x230|0x4 = 0x1234 (4660).
        this.room = ((data[5] & 0xff) << 12) | ((data[6] & 0xff) << 4) | ((data[7] & 0xff) >>> 4);
        this.error = (data[7] & 0x01) == 1;
    }

    /**
     * Reads the row at the cursor's current position; the caller moves and closes the cursor.
     */
    public AuditLog(Cursor c) {
        _id = c.getLong(c.getColumnIndex(BaseColumns._ID));
        this.date = new Date(c.getLong(c.getColumnIndex(DATE)));
        this.roomType = c.getInt(c.getColumnIndex(ROOM_TYPE));
        this.battery = (byte)c.getInt(c.getColumnIndex(BATTERY));
        this.ngCount = c.getInt(c.getColumnIndex(NG_COUNT));
        this.deadBolt = c.getInt(c.getColumnIndex(DEAD_STATUS)) == 1;
        this.room = c.getLong(c.getColumnIndex(ROOM));
        this.error = c.getInt(c.getColumnIndex(ERROR)) == 1;
    }

    public static List<AuditLog> list(SQLiteDatabase db) {
        List<AuditLog> ret = new ArrayList<AuditLog>();
        Cursor c = db.query(TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {
            ret.add(new AuditLog(c));
        }
        c.close();
        return ret;
    }

    /**
     * Returns null when no row has this id.
     */
    public static AuditLog find(SQLiteDatabase db, long id) {
        Cursor c = db.query(TABLE, null, BaseColumns._ID + "=?", new String[] {String.valueOf(id)}, null, null, null);
        AuditLog data = null;
        if (c.moveToNext()) {
            data = new AuditLog(c);
        }
        c.close();
        return data;
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }

    /**
     * Keeps the newest max rows by id and deletes up to MAX_DELETE older rows per call. With 1200
     * rows and max 1000, the subquery skips the 1000 highest ids and deletes the remaining 200.
     */
    public static void deleteOverData(SQLiteDatabase db, int max) {
        String sql = String.format("delete from %s where %s in(select %s from %s order by %s desc limit ? offset ?)",
            TABLE, BaseColumns._ID, BaseColumns._ID, TABLE, BaseColumns._ID);
        Cursor c = db.rawQuery(sql, new String[] {String.valueOf(MAX_DELETE), String.valueOf(max)});
        // rawQuery returns a lazy cursor, so moving the cursor is what makes the delete statement
        // run.
        c.moveToFirst();
        Log.d(TAG, "delete count=" + c.getCount());
        c.close();
    }

    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        // The date is stored as epoch milliseconds and the booleans as 0/1, which matches what the
        // cursor constructor reads back.
        values.put(DATE, date.getTime());
        values.put(ROOM_TYPE, roomType);
        values.put(BATTERY, battery);
        values.put(NG_COUNT, ngCount);
        values.put(DEAD_STATUS, deadBolt ? 1 : 0);
        values.put(ROOM, room);
        values.put(ERROR, error ? 1 : 0);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        _id = db.insert(TABLE, null, values);
    }

    public void delete(SQLiteDatabase db) {
        db.delete(TABLE, BaseColumns._ID + "=?", new String[] {String.valueOf(_id)});
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getRoomType() {
        return roomType;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }

    public byte getBattery() {
        return battery;
    }

    public void setBattery(byte battery) {
        this.battery = battery;
    }

    public int getNgCount() {
        return ngCount;
    }

    public void setNgCount(int ngCount) {
        this.ngCount = ngCount;
    }

    public boolean isDeadBolt() {
        return deadBolt;
    }

    public void setDeadBolt(boolean deadBolt) {
        this.deadBolt = deadBolt;
    }

    public long getRoom() {
        return room;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Named battery levels; the 2-bit packed field can decode to 0-3, and these constants cover
     * 1-3.
     */
    public static class BatteryStatus {
        public static final byte BAT_HIGH = 1;
        public static final byte BAT_MEDIUM = 2;
        public static final byte BAT_LOW = 3;
    }
}

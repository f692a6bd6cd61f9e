/*
 * Holds the latest NG report as a process-wide singleton backed by SharedPreferences. The first
 * get loads the saved values, and set decodes a 16-byte report into the fields. save must then be
 * called for the values to survive a restart. Getters and setters change only the in-memory copy.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class NgInfo {
    public static final int SRC_LENGTH = 16;

    private static final String FILE = "ng.dat";

    private static final String ERROR = "ng.error";
    private static final String ROOM_TYPE = "ng.room_type";
    private static final String SP_NO = "ng.sp_no";
    private static final String BATTERY = "ng.battery";
    private static final String DATE = "ng.date";
    private static final String ROOM = "ng.room";

    private static NgInfo instance;

    private int error;
    private int roomType;
    private int spNo;
    private int battery;
    private Date date;
    private long room;

    private NgInfo() {
    }

    /**
     * The first call creates and loads the instance; later calls return the same object and ignore
     * context.
     */
    public static NgInfo get(Context context) {
        if (instance == null) {
            instance = new NgInfo();
            instance.load(context);
        }
        return instance;
    }

    public void load(Context context) {
        SharedPreferences pref = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        error = pref.getInt(ERROR, 0);
        roomType = pref.getInt(ROOM_TYPE, 0);
        spNo = pref.getInt(SP_NO, 0);
        // Defaults when nothing is saved: battery 1, date at epoch 0, room -1, and the other
        // fields 0.
        battery = pref.getInt(BATTERY, 0x01);
        date = new Date(pref.getLong(DATE, 0));
        room = pref.getLong(ROOM, -1L);
    }

    public void save(Context context) {
        SharedPreferences pref = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(ERROR, error);
        editor.putInt(ROOM_TYPE, roomType);
        editor.putInt(SP_NO, spNo);
        editor.putInt(BATTERY, battery);
        editor.putLong(DATE, date.getTime());
        editor.putLong(ROOM, room);
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Bytes 0-3 are error, room type, SP number and battery, one unsigned byte each. Bytes 4-7
     * hold the packed date in AuditLog's bit layout, and bytes 8-11 form a big-endian room. Bytes
     * 12-15 are not read. Any other length leaves all fields unchanged.
     */
    public void set(byte[] data) {
        if (data.length != SRC_LENGTH) {
            return;
        }
        int i = 0;
        this.error = data[i++] & 0xff;
        this.roomType = data[i++] & 0xff;
        this.spNo = data[i++] & 0xff;
        this.battery = data[i++] & 0xff;
        int year = (data[i] & 0xff) >>> 1;
        int month = ((data[i] & 0x01) << 3) | ((data[i+1] & 0xff) >>> 5);
        int day = data[i+1] & 0x1f;
        int hour = (data[i+2] & 0xff) >>> 3;
        int min = ((data[i+2] & 0x07) << 3) | ((data[i+3] & 0xff) >>> 5);
        Calendar cal = Calendar.getInstance();
        cal.set(2000 + year, month - 1, day, hour, min);
        this.date = cal.getTime();
        // Skips the four date bytes to reach the room field.
        i += 4;
        // Example: bytes 0x00,0x01,0x02,0x03 give 0x00010203 (66051).
        this.room = (data[i] & 0xff) << 24 | (data[i+1] & 0xff) << 16 | (data[i+2] & 0xff) << 8 | (data[i+3] & 0xff);
    }

    public int getRoomType() {
        return roomType;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }

    public int getSpNo() {
        return spNo;
    }

    public void setSpNo(int spNo) {
        this.spNo = spNo;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getRoom() {
        return room;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public int getError() {
        return error;
    }

    public void setError(byte error) {
        this.error = error;
    }
}

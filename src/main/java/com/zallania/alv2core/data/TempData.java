/*
 * Keeps process-wide working state as a singleton. One key is persisted as a hex string in
 * SharedPreferences. The other items stay in memory and are never saved: a BleLog list, a base
 * time and four debug counters. get loads the key and sets the base time on first use. setTempKey
 * changes only memory until save is called.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallania.alv2core.ble.Utility;

import java.util.Date;
import java.util.List;

public class TempData {
    private static final String FILE = "alv2_core.dat";

    private static final String TEMP_KEY = "temp.temp_key";

    private static TempData instance;

    /**
     * Converted with Utility.hexToByte on load and with Utility.byteToHex on save.
     */
    private byte[] tempKey;
    /**
     * Null until setLogList supplies a list.
     */
    private List<BleLog> logList;
    private Date baseTime;

    private int nakCount;
    private int connCount;
    private int eotCount;
    private int successCount;

    private TempData() {}

    public static TempData get(Context context) {
        if (instance == null) {
            instance = new TempData();
            instance.load(context);
        }
        return instance;
    }

    public void load(Context context) {
        SharedPreferences pref = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        tempKey = Utility.hexToByte(pref.getString(TEMP_KEY, ""));
        // The base time is set to the current time on every load and is not read from storage.
        baseTime = new Date();
    }

    public void save(Context context) {
        SharedPreferences pref = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TEMP_KEY, Utility.byteToHex(tempKey));
        editor.commit();
    }

    public byte[] getTempKey() {
        return tempKey;
    }

    public void setTempKey(byte[] tempKey) {
        this.tempKey = tempKey;
    }

    public List<BleLog> getLogList() {
        return logList;
    }

    public void setLogList(List<BleLog> logList) {
        this.logList = logList;
    }

    public Date getBaseTime() {
        return baseTime;
    }

    public void setBaseTime(Date baseTime) {
        this.baseTime = baseTime;
    }

    /**
     * Zeroes the four counters; they also start at zero and are never persisted.
     */
    public void resetDebugInfo() {
        nakCount = 0;
        connCount = 0;
        eotCount = 0;
        successCount = 0;
    }

    public int getConnCount() {
        return connCount;
    }

    public void setConnCount(int connCount) {
        this.connCount = connCount;
    }

    public int getNakCount() {
        return nakCount;
    }

    public void setNakCount(int nakCount) {
        this.nakCount = nakCount;
    }

    public int getEotCount() {
        return eotCount;
    }

    public void setEotCount(int eotCount) {
        this.eotCount = eotCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccssCount(int success) {
        successCount = success;
    }
}

/*
 * Maps rows of the aes_key table to objects holding a MAC address, an AES key, and check-out and
 * creation times stored as epoch milliseconds. Static list, find and delete methods query the
 * table directly. insert and update write all four data columns. Expiry runs through the co
 * column: deleteOldKey removes rows whose co is earlier than a given time, and
 * Alv2Key.deleteCheckOutOver calls it with its own cutoff.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AES keys for ALV2
 */
public class AesKey {
	private static final String TAG = AesKey.class.getSimpleName();
	private static final String TABLE = "aes_key";
	private static final String MAC = "mac";
	private static final String KEY = "key";
	private static final int MAX_DELETE = 500;

	private static final String CO = "co";
	private static final String CREATED = "created";

	private long _id;

	private String mac; // MAC address
	private byte[] key; // AES key

	private Date co; // check out date/time
	private Date created; // record created date/time

	/**
	 * A new key gets a check-out one day after creation: 86400 * 1000 = 86,400,000 ms, which still
	 * fits in an int before widening.
	 */
	public AesKey() {
		created = new Date();
		// dummy check out date/time +1day
		co = new Date(created.getTime() + 86400 * 1000);
	}

	public AesKey(Cursor c) {
		_id = c.getLong(c.getColumnIndex(android.provider.BaseColumns._ID));
		mac = c.getString(c.getColumnIndex(MAC));
		key = c.getBlob(c.getColumnIndex(KEY));
		co = new Date(c.getLong(c.getColumnIndex(CO)));
		created = new Date(c.getLong(c.getColumnIndex(CREATED)));
	}

	public static List<AesKey> list(SQLiteDatabase db) {
		List<AesKey> ret = new ArrayList<>();
		Cursor c = db.query(TABLE, null, null, null, null, null, null);
		while (c.moveToNext()) {
			ret.add(new AesKey(c));
		}
		c.close();
		return ret;
	}

	/**
	 * Returns only the first matching row, or null when none matches. The mac index on the table
	 * is not unique, so several rows can share one mac.
	 */
	public static AesKey find(SQLiteDatabase db, String mac) {
		AesKey ret = null;
		Cursor c = db.query(TABLE, null, MAC + "=?", new String[]{mac}, null, null, null);
		if (c.moveToNext()) {
			ret = new AesKey(c);
		}
		c.close();
		return ret;
	}

	public static void deleteAll(SQLiteDatabase db) {
		int count = db.delete(TABLE, null, null);
		Log.d(TAG, "delete count=" + count);
	}

	/**
	 * delete old AesKey
	 *
	 * @param db SQLiteDatabase
	 * @param time keys whose check out date/time is before this are deleted
	 */
	public static void deleteOldKey(SQLiteDatabase db, Date time) {

		// SQLite applies the column's INTEGER affinity to the bound string, so co is compared
		// numerically against the epoch milliseconds of time.
		int count = db.delete(TABLE, CO + "<?", new String[]{String.valueOf(time.getTime())});
		Log.d(TAG, "delete old aes_key count=" + count);
	}

	public void insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(MAC, mac);
		values.put(KEY, key);
		values.put(CO, co.getTime());
		values.put(CREATED, created.getTime());

		db.insert(TABLE, null, values);
	}

	public void update(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(MAC, mac);
		values.put(KEY, key);
		values.put(CO, co.getTime());
		values.put(CREATED, created.getTime());

		// Rows are matched by mac rather than _id, so every row with this mac is overwritten. When
		// no row matches, nothing is written and no insert takes place.
		db.update(TABLE, values, MAC + "=?", new String[]{mac});
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public long get_id() {
		return _id;
	}

	public Date getCo() {
		return co;
	}

	public void setCo(Date validity) {
		this.co = validity;
	}
}

/*
 * Package-private Alv2Key subclass that loads one alv2_key row by _id and exposes its raw basic,
 * ext1, ext2, free and pos byte areas. find returns null when no row matches and closes the cursor
 * either way.
 */
package com.zallania.alv2core.ble;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.data.Alv2Key;

class SendAlv2Key extends Alv2Key {

	public SendAlv2Key(Cursor c) {
		super(c);
	}

	public static SendAlv2Key find(SQLiteDatabase db, long id) {
		Cursor c = db.query(TABLE, null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
		SendAlv2Key data = null;
		if (c.moveToNext()) {
			data = new SendAlv2Key(c);
		}
		c.close();
		return data;
	}

	public byte[] getBasic() {
		return basic;
	}

	public byte[] getExt1() {
		return ext1;
	}

	public byte[] getExt2() {
		return ext2;
	}

	public byte[] getFree() {
		return free;
	}

	@Override
	public byte[] getPos() {
		return pos;
	}
}

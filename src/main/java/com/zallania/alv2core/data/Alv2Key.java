/*
 * Holds one key as fixed-size byte areas (basic, ext1, ext2, free, pos) plus a room, up to five
 * secondary rooms, check-in and check-out times, a time zone and a name, and maps it to the
 * alv2_key table. Objects come from blank buffers, the two BLE notify payloads, caller-supplied
 * areas or a database cursor. insert validates every area length before writing. For room 0 the
 * staff code and level are parsed from digits in pos. deleteCheckOutOver purges keys whose
 * check-out passed over an hour ago, together with expired AES keys.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.ble.Utility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Key Object
 */
public class Alv2Key {

	public static final int TYPE_GUN = 1;
	public static final int TYPE_SMS = 2;

	public static final int BASIC_KEY_LENGTH = 28;
	public static final int EXT1_KEY_LENGTH = 48;
	public static final int EXT2_KEY_LENGTH = 48;
	public static final int FREE_KEY_LENGTH = 96;

	public static final int POS_KEY_LENGTH = 48;
	public static final int DISP_DATA_LENGTH = 62;

	// key notify settings
	public static final int KEY_NOTIFY_BODY_LENGTH = BASIC_KEY_LENGTH + EXT1_KEY_LENGTH + EXT2_KEY_LENGTH + FREE_KEY_LENGTH;
	/**
	 * The key body is 28 + 48 + 48 + 96 = 220 bytes. The attribute payload is 48 pos + 4 room + 5
	 * × 4 room2 + 8 ci + 8 co + 2 tz + 30 name = 120 bytes.
	 */
	public static final int KEY_ATT_NOTIFY_BODY_LENGTH = 120;

	// common length
	public static final int KEY_NG_INFO_LENGTH = 16;
	public static final int KEY_NAME_LENGTH = 30;
	public static final int GUA_FILE_SIZE = 124;
	public static final int SMS_FILE_SIZE = 220;

	// RoomType
	public static class RoomType {
		public static final int EVU = 0;
		public static final int COMMON = 1;
		public static final int GU = 2;
		public static final int SP = 11;
		public static final int NG = 100;
		public static final int API = 250;
		public static final int CCU = 255;
		public static final int UNKNOWN = -1;

		public static final int GU_MIN = 2;
		public static final int GU_MAX = 10;
		public static final int SP_MIN = 11;
		public static final int SP_MAX = 99;
		public static final int NG_MIN = 100;
		public static final int NG_MAX = 199;

		/**
		 * Buckets a raw room type by ordered range tests. Negatives are UNKNOWN, 0 and 1 map to
		 * themselves, 2–10 give GU, 11–99 give SP, 100–199 give NG, and above that only 250 and
		 * 255 are recognised. For example, 150 gives NG and 200 gives UNKNOWN.
		 */
		public static int getType(int roomType){
			if (roomType < 0) return UNKNOWN;
			if (roomType == EVU) return EVU;
			if (roomType == COMMON) return COMMON;
			if (roomType <= GU_MAX)return GU;
			if (roomType <= SP_MAX) return SP;
			if (roomType <= NG_MAX) return NG;
			if (roomType == API) return API;
			if (roomType == CCU) return CCU;
			return UNKNOWN;
		}
	}

	public static final long ROOM_SMS = 0L;
	public static final long ROOM_TEMP = 999999L;
	public static final long ROOM_CCU = -1L;
	public static final int ROOM2_MAX = 5;
	/**
	 * Hours a key may remain past its check-out before deleteCheckOutOver removes it.
	 */
	public static final int CO_TO_DELETE_HOUR = 1;

	/**
	 * Protected so subclasses such as SendAlv2Key query the same table.
	 */
	protected static final String TABLE = "alv2_key";
	private static final String BASIC = "basic";
	private static final String EXT1 = "ext1";
	private static final String EXT2 = "ext2";
	private static final String FREE = "free";
	private static final String POS = "pos";
	private static final String ROOM = "room";
	private static final String ROOM2_1 = "room2_1";
	private static final String ROOM2_2 = "room2_2";
	private static final String ROOM2_3 = "room2_3";
	private static final String ROOM2_4 = "room2_4";
	private static final String ROOM2_5 = "room2_5";
	private static final String CI = "ci";
	private static final String CO = "co";
	private static final String TZ = "tz";
	private static final String KEY_NAME = "key_name";
	private static final String TAG = Alv2Key.class.getSimpleName();

	protected long _id;
	protected byte[] basic;
	protected byte[] ext1;
	protected byte[] ext2;
	protected byte[] free;
	protected byte[] pos;

	protected long room;
	/**
	 * Secondary rooms. The table has five slot columns, insert pads missing slots with 0, and the
	 * cursor constructor skips zero slots.
	 */
	protected List<Long> room2;
	protected Date ci;
	protected Date co;
	protected String keyName;
	protected int tz;

	/**
	 * スタッフコード。ルーム0の場合にpos領域から設定される
	 */
	protected long staffCode;
	/**
	 * スタッフレベル。ルーム0の場合にpos領域から設定される
	 */
	protected int staffLevel;

	/**
	 * 新規作成用コンストラクタ。必須フィールドは0で初期化される
	 */
	public Alv2Key() {
		basic = new byte[BASIC_KEY_LENGTH];
		ext1 = new byte[EXT1_KEY_LENGTH];
		ext2 = new byte[EXT2_KEY_LENGTH];
		free = new byte[FREE_KEY_LENGTH];
		pos = new byte[POS_KEY_LENGTH];
		room2 = new ArrayList<>();
	}

	/**
	 * 受信データからのキー生成用コンストラクタ
	 *
	 * @param key notifyレスポンスで取得したbasic/ext1/ext2/freeデータ
	 * @param att attributeデータ
	 */
	public Alv2Key(byte[] key, byte[] att) {

		// The key body is parsed only when it is exactly 220 bytes. Otherwise the four areas stay
		// null and insert would return -1.
		if (key != null && key.length == KEY_NOTIFY_BODY_LENGTH) {
			ByteBuffer bb = ByteBuffer.wrap(key);
			basic = new byte[BASIC_KEY_LENGTH];
			bb.get(basic);
			ext1 = new byte[EXT1_KEY_LENGTH];
			bb.get(ext1);
			ext2 = new byte[EXT2_KEY_LENGTH];
			bb.get(ext2);
			free = new byte[FREE_KEY_LENGTH];
			bb.get(free);
		}

		// If att is null or not 120 bytes, pos, room2, ci and co stay null, and insert then
		// rejects the key because pos is null.
		if (att != null && att.length == KEY_ATT_NOTIFY_BODY_LENGTH) {
			ByteBuffer bb = ByteBuffer.wrap(att);
			pos = new byte[POS_KEY_LENGTH];
			bb.get(pos);

			// Fields are read in strict sequence and big-endian, the ByteBuffer default, so
			// reordering any read shifts every later field. room is a signed 32-bit value widened
			// to long.
			room = bb.getInt();

			room2 = new ArrayList<>();
			// All five slots are kept here even when zero, unlike the cursor constructor.
			room2.add((long) bb.getInt());
			room2.add((long) bb.getInt());
			room2.add((long) bb.getInt());
			room2.add((long) bb.getInt());
			room2.add((long) bb.getInt());

			ci = new Date(bb.getLong());
			co = new Date(bb.getLong());
			// tz is read as a signed 16-bit value.
			tz = bb.getShort();

			byte[] name = new byte[KEY_NAME_LENGTH];
			bb.get(name);
			keyName = Utility.getUTF8String(name);

			// ルーム0の場合はpos領域からスタッフ情報を取得しておく
			if (room == 0) {
				// pos bytes 1–6 hold the staff code and bytes 7–9 the level as decimal text in the
				// platform default charset. For example "001234" and "  5" give code 1234 and
				// level 5. A parse failure leaves the remaining field at 0.
				try {
					staffCode = Long.parseLong(new String(pos, 1, 6).trim(), 10);
					staffLevel = Integer.parseInt(new String(pos, 7, 3).trim(), 10);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * The given arrays are stored by reference. free and pos start zeroed and room2 starts empty.
	 */
	public Alv2Key(byte[] basic, byte[] ext1, byte[] ext2) {
		this.basic = basic;
		this.ext1 = ext1;
		this.ext2 = ext2;

		free = new byte[FREE_KEY_LENGTH];
		pos = new byte[POS_KEY_LENGTH];
		room2 = new ArrayList<>();
	}

	public Alv2Key(byte[] basic, byte[] ext1, byte[] ext2, byte[] free, byte[] pos) {
		this.basic = basic;
		this.ext1 = ext1;
		this.ext2 = ext2;
		this.free = free;
		this.pos = pos;
		room2 = new ArrayList<>();
	}

	/**
	 * Columns are read by name, so their order in the table does not matter. ci or co stored as 0
	 * become the epoch date.
	 */
	public Alv2Key(Cursor c) {
		_id = c.getLong(c.getColumnIndex(android.provider.BaseColumns._ID));
		basic = c.getBlob(c.getColumnIndex(BASIC));
		ext1 = c.getBlob(c.getColumnIndex(EXT1));
		ext2 = c.getBlob(c.getColumnIndex(EXT2));
		free = c.getBlob(c.getColumnIndex(FREE));
		pos = c.getBlob(c.getColumnIndex(POS));

		room = c.getLong(c.getColumnIndex(ROOM));
		ci = new Date(c.getLong(c.getColumnIndex(CI)));
		co = new Date(c.getLong(c.getColumnIndex(CO)));
		tz = c.getInt(c.getColumnIndex(TZ));
		keyName = c.getString(c.getColumnIndex(KEY_NAME));

		room2 = new ArrayList<>();

		// A zero slot counts as empty and is skipped, so room2 holds only nonzero rooms in column
		// order.
		long r2 = c.getLong(c.getColumnIndex(ROOM2_1));
		if (r2 != 0) {
			room2.add(r2);
		}
		r2 = c.getLong(c.getColumnIndex(ROOM2_2));
		if (r2 != 0) {
			room2.add(r2);
		}
		r2 = c.getLong(c.getColumnIndex(ROOM2_3));
		if (r2 != 0) {
			room2.add(r2);
		}
		r2 = c.getLong(c.getColumnIndex(ROOM2_4));
		if (r2 != 0) {
			room2.add(r2);
		}
		r2 = c.getLong(c.getColumnIndex(ROOM2_5));
		if (r2 != 0) {
			room2.add(r2);
		}

		// ルーム0の場合はpos領域からスタッフ情報を取得しておく
		if (room == 0) {
			try {
				staffCode = Long.parseLong(new String(pos, 1, 6).trim(), 10);
				staffLevel = Integer.parseInt(new String(pos, 7, 3).trim(), 10);
			} catch (Exception e) {

			}
		}
	}

	public static List<Alv2Key> list(SQLiteDatabase db) {
		List<Alv2Key> ret = new ArrayList<>();
		Cursor c = db.query(TABLE, null, null, null, null, null, null);
		while (c.moveToNext()) {
			ret.add(new Alv2Key(c));
		}
		c.close();
		return ret;
	}

	public static List<Alv2Key> listByRoom(SQLiteDatabase db, long room) {

		List<Alv2Key> ret = new ArrayList<>();

		// Both sides are cast to INTEGER so rows match whether room was stored as an integer or as
		// text.
		Cursor c = db.query(TABLE, null
				, "cast(" + ROOM + " as INTEGER) = cast(? as INTEGER)", new String[]{String.valueOf(room)}, null, null, null);
		while (c.moveToNext()) {
			ret.add(new Alv2Key(c));
		}
		c.close();
		return ret;
	}

	public static Alv2Key find(SQLiteDatabase db, long id) {
		Cursor c = db.query(TABLE, null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
		Alv2Key data = null;
		if (c.moveToNext()) {
			data = new Alv2Key(c);
		}
		c.close();
		return data;
	}

	public static void deleteAll(SQLiteDatabase db) {
		db.delete(TABLE, null, null);
	}

	/**
	 * 無効となっているalv2_key/aes_keyレコードを削除する
	 * @param db SQLiteDatabase
	 */
	public static void deleteCheckOutOver(SQLiteDatabase db) {

		// The cutoff is now minus one hour. At 12:00, for example, keys with co before 11:00 are
		// deleted, and the same cutoff goes to AesKey.deleteOldKey.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, -Alv2Key.CO_TO_DELETE_HOUR);
		db.delete(Alv2Key.TABLE, CO + "<?", new String[]{String.valueOf(cal.getTime().getTime())});

		// 期限切れのaes_keyも削除する
		AesKey.deleteOldKey(db, cal.getTime());
	}

	public static void deleteKeyName(SQLiteDatabase db, String keyName) {
		db.delete(Alv2Key.TABLE, "key_name=?", new String[] { keyName });
	}

	public long insert(SQLiteDatabase db) {

		// Returns -1 and writes nothing unless all five areas exist with exact lengths 28, 48, 48,
		// 96 and 48.
		if (basic == null || basic.length != BASIC_KEY_LENGTH) return -1;
		if (ext1 == null || ext1.length != EXT1_KEY_LENGTH) return -1;
		if (ext2 == null || ext2.length != EXT2_KEY_LENGTH) return -1;
		if (free == null || free.length != FREE_KEY_LENGTH) return -1;
		if (pos == null || pos.length != POS_KEY_LENGTH) return -1;

		ContentValues values = new ContentValues();
		values.put(BASIC, basic);
		values.put(EXT1, ext1);
		values.put(EXT2, ext2);
		values.put(FREE, free);
		values.put(POS, pos);
		values.put(ROOM, room);
		// When room2 is null these columns are left out of the insert. Slots past the list size
		// are written as 0, and entries after the fifth are ignored.
		if (room2 != null) {
			values.put(ROOM2_1, room2.size() > 0 ? room2.get(0) : 0L);
			values.put(ROOM2_2, room2.size() > 1 ? room2.get(1) : 0L);
			values.put(ROOM2_3, room2.size() > 2 ? room2.get(2) : 0L);
			values.put(ROOM2_4, room2.size() > 3 ? room2.get(3) : 0L);
			values.put(ROOM2_5, room2.size() > 4 ? room2.get(4) : 0L);
		}
		// Null dates are stored as 0.
		values.put(CI, ci == null ? 0 : ci.getTime());
		values.put(CO, co == null ? 0 : co.getTime());
		values.put(TZ, tz);
		values.put(KEY_NAME, keyName);

		// db.insert returns -1 on failure, and that value is also kept in _id.
		_id = db.insert(TABLE, null, values);
		return _id;
	}

	/**
	 * Uses the _id set by the cursor or by insert. An object that was never inserted has _id 0.
	 */
	public void delete(SQLiteDatabase db) {
		db.delete(TABLE, "_id=?", new String[]{String.valueOf(_id)});
	}

	public long get_id() {
		return _id;
	}

	public byte[] getPos() {
		return pos;
	}

	public void setPos(byte[] pos) {
		this.pos = pos;
	}

	public long getRoom() {
		return room;
	}

	public void setRoom(long room) {
		this.room = room;
	}

	public List<Long> getRoom2() {
		return room2;
	}

	public void setRoom2(List<Long> room2) {
		this.room2 = room2;
	}

	public Date getCi() {
		return ci;
	}

	public void setCi(Date ci) {
		this.ci = ci;
	}

	public Date getCo() {
		return co;
	}

	public void setCo(Date co) {
		this.co = co;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public int getTz() {
		return tz;
	}

	public void setTz(int tz) {
		this.tz = tz;
	}

	/**
	 * pos領域から取得したスタッフコードを返す（ルームが0の場合のみ設定される）
	 *
	 * @return スタッフコード
	 */
	public long getStaffCode() {
		return staffCode;
	}

	/**
	 * pos領域から取得したスタッフレベルを返す（ルームが0の場合のみ設定される）
	 *
	 * @return スタッフレベル
	 */
	public int getStaffLevel() {
		return staffLevel;
	}
}

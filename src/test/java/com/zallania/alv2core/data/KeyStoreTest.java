/*
 * Exercises Alv2Key and AesKey storage in the database that Alv2KeyDb opens. It covers round trips
 * of every field, staff fields taken from pos, refusal of blobs of the wrong size, the delete
 * methods, the cleanup of expired rows and the upgrade of a version-11 file to version 14.
 */
package com.zallania.alv2core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.NativeTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

@RunWith(NativeTestRunner.class)
public class KeyStoreTest {
	private static final long HOUR = 3600_000L;

	private Application app;
	private SQLiteDatabase db;

	@Before
	public void open() {
		app = RuntimeEnvironment.getApplication();
		db = new Alv2KeyDb(app).getWritableDatabase();
	}

	/**
	 * ASCII text padded with zeros to POS_KEY_LENGTH; pos("") is all zeros.
	 */
	private static byte[] pos(String text) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), Alv2Key.POS_KEY_LENGTH);
	}

	private static Alv2Key keyWithCo(long room, Date co) {
		return new Alv2Key(KeyBytes.key(1), KeyBytes.att(pos(""), room, new long[0], new Date(0), co, 0, "k"));
	}

	@Test
	public void receivedKeyIsStoredAndReadBack() {
		// ci and co lie 90,000,000 ms (25 hours) apart, and tz -300 checks that a negative value
		// comes back unchanged.
		Date ci = new Date(1765000000000L);
		Date co = new Date(1765090000000L);
		byte[] pos = pos("P");
		Alv2Key key = new Alv2Key(KeyBytes.key(5), KeyBytes.att(pos, 1203, new long[] {1301, 1302}, ci, co, -300, "ゲスト"));
		long id = key.insert(db);
		assertTrue(id > 0);

		Alv2Key found = Alv2Key.find(db, id);
		assertEquals(1203, found.getRoom());
		assertEquals(Arrays.asList(1301L, 1302L), found.getRoom2());
		assertEquals(ci, found.getCi());
		assertEquals(co, found.getCo());
		assertEquals(-300, found.getTz());
		assertEquals("ゲスト", found.getKeyName());
		assertArrayEquals(pos, found.getPos());
		assertEquals(1, Alv2Key.list(db).size());
		assertEquals(id, Alv2Key.listByRoom(db, 1203).get(0).get_id());
		// Room 1301 is only in room2, so listByRoom matches the main room alone.
		assertTrue(Alv2Key.listByRoom(db, 1301).isEmpty());
		assertNull(Alv2Key.find(db, id + 1));
	}

	@Test
	public void roomZeroKeyHasStaffCodeAndLevelFromPos() {
		Alv2Key key = new Alv2Key(KeyBytes.key(5),
				KeyBytes.att(pos("S001234 05"), 0, new long[0], new Date(0), new Date(0), 0, "Staff"));
		// From this pos, room 0 gives staff code 1234 and level 5, before and after storing. The
		// same pos with room 7 gives code 0, so these fields are read only for room 0.
		assertEquals(1234, key.getStaffCode());
		assertEquals(5, key.getStaffLevel());
		Alv2Key stored = Alv2Key.find(db, key.insert(db));
		assertEquals(1234, stored.getStaffCode());
		assertEquals(5, stored.getStaffLevel());
		Alv2Key room = new Alv2Key(KeyBytes.key(5),
				KeyBytes.att(pos("S001234 05"), 7, new long[0], new Date(0), new Date(0), 0, "Guest"));
		assertEquals(0, room.getStaffCode());
	}

	@Test
	public void insertRefusesWrongSizedBlobs() {
		// A 100-byte key and a 10-byte attribute block are refused, and so are the three-blob form
		// with 28/48/47 bytes. The 28/48/48 form is accepted, which leaves exactly one row.
		assertEquals(-1, new Alv2Key(new byte[100], KeyBytes.att(1, "k")).insert(db));
		assertEquals(-1, new Alv2Key(KeyBytes.key(1), new byte[10]).insert(db));
		assertEquals(-1, new Alv2Key(new byte[28], new byte[48], new byte[47]).insert(db));
		assertTrue(new Alv2Key(new byte[28], new byte[48], new byte[48]).insert(db) > 0);
		assertEquals(1, Alv2Key.list(db).size());
	}

	@Test
	public void deletesByIdNameAndAll() {
		Alv2Key a = keyWithCo(1, new Date());
		a.insert(db);
		new Alv2Key(KeyBytes.key(2), KeyBytes.att(2, "named")).insert(db);
		keyWithCo(3, new Date()).insert(db);
		// Deleting by object and by key name leaves only the room-3 key; deleteAll then empties
		// the table.
		a.delete(db);
		Alv2Key.deleteKeyName(db, "named");
		assertEquals(1, Alv2Key.list(db).size());
		assertEquals(3, Alv2Key.list(db).get(0).getRoom());
		Alv2Key.deleteAll(db);
		assertTrue(Alv2Key.list(db).isEmpty());
	}

	@Test
	public void deleteCheckOutOverDropsExpiredKeysAndAesKeys() {
		long now = System.currentTimeMillis();
		// co two hours past is deleted, half an hour past is kept and an hour ahead is kept. The
		// cut-off therefore lies between half an hour and two hours before now.
		keyWithCo(1, new Date(now - 2 * HOUR)).insert(db);
		keyWithCo(2, new Date(now - HOUR / 2)).insert(db);
		keyWithCo(3, new Date(now + HOUR)).insert(db);
		AesKey old = new AesKey();
		old.setMac("AA:AA:AA:AA:AA:01");
		old.setCo(new Date(now - 2 * HOUR));
		old.insert(db);
		AesKey current = new AesKey();
		current.setMac("AA:AA:AA:AA:AA:02");
		// This AesKey has no co set, and it survives the cleanup.
		current.insert(db);

		Alv2Key.deleteCheckOutOver(db);
		assertEquals(2, Alv2Key.list(db).size());
		assertTrue(Alv2Key.listByRoom(db, 1).isEmpty());
		assertNull(AesKey.find(db, "AA:AA:AA:AA:AA:01"));
		assertNotNull(AesKey.find(db, "AA:AA:AA:AA:AA:02"));
	}

	@Test
	public void aesKeyIsInsertedUpdatedAndFoundByMac() {
		AesKey key = new AesKey();
		key.setMac("AA:BB:CC:DD:EE:FF");
		key.setKey(new byte[16]);
		key.insert(db);
		key.setKey(KeyBytes.key(9));
		key.update(db);
		AesKey found = AesKey.find(db, "AA:BB:CC:DD:EE:FF");
		assertArrayEquals(KeyBytes.key(9), found.getKey());
		assertEquals(key.getCreated(), found.getCreated());
		// update keeps created, and co is created plus 24 hours.
		assertEquals(key.getCreated().getTime() + 24 * HOUR, found.getCo().getTime());
		assertEquals(1, AesKey.list(db).size());
		assertNull(AesKey.find(db, "AA:BB:CC:DD:EE:00"));
	}

	@Test
	public void version11DatabaseIsUpgraded() {
		// The open handle is closed and the file deleted, so the version-11 file can be built in
		// its place.
		db.close();
		app.deleteDatabase("alv2_key_db.db");
		SQLiteDatabase old = app.openOrCreateDatabase("alv2_key_db.db", 0, null);
		old.execSQL("create table alv2_key (_id INTEGER PRIMARY KEY AUTOINCREMENT, basic BLOB, ext1 BLOB,"
				+ " ext2 BLOB, free BLOB, pos BLOB, room INTEGER, ci INTEGER, co INTEGER, tz INTEGER,"
				+ " key_name TEXT, created INTEGER)");
		old.execSQL("create table room2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, alv2_key_id INTEGER, room INTEGER)");
		ContentValues key = new ContentValues();
		key.put("basic", new byte[28]);
		key.put("ext1", new byte[48]);
		key.put("ext2", new byte[48]);
		key.put("free", new byte[96]);
		key.put("pos", new byte[48]);
		key.put("room", 1203);
		long id = old.insert("alv2_key", null, key);
		// Six room2 rows are written, but after the upgrade the key holds only the first five. The
		// room2 table is dropped and the AesKey table exists empty.
		for (long room : new long[] {1301, 1302, 1303, 1304, 1305, 1306}) {
			ContentValues row = new ContentValues();
			row.put("alv2_key_id", id);
			row.put("room", room);
			old.insert("room2", null, row);
		}
		old.setVersion(11);
		old.close();

		db = new Alv2KeyDb(app).getWritableDatabase();
		assertEquals(14, db.getVersion());
		assertEquals(Arrays.asList(1301L, 1302L, 1303L, 1304L, 1305L), Alv2Key.find(db, id).getRoom2());
		Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name=?", new String[] {"room2"});
		assertFalse(c.moveToFirst());
		c.close();
		assertTrue(AesKey.list(db).isEmpty());
	}
}

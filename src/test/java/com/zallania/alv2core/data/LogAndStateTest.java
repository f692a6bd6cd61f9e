/*
 * Checks how AuditLog decodes an 8-byte record and stores it through LogDb, and how deleteOverData
 * trims old rows. It also checks that NgInfo and TempData survive save and load, and the text form
 * of a BleLog line.
 */
package com.zallania.alv2core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.NativeTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(NativeTestRunner.class)
public class LogAndStateTest {
	/** 2026-12-15 10:42, battery 2, NG count 3, deadbolt, room type 5, room 0x01234, error. */
	private static final byte[] AUDIT = {0x35, (byte) 0x8F, 0x55, 0x57, 0x05, 0x01, 0x23, 0x41};

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private static void assertDate(Calendar cal, int year, int month, int day, int hour, int min) {
		assertEquals(year, cal.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so 1 is added to compare with calendar months.
		assertEquals(month, cal.get(Calendar.MONTH) + 1);
		assertEquals(day, cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(hour, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(min, cal.get(Calendar.MINUTE));
	}

	@Test
	public void auditLogIsDecodedStoredAndReadBack() {
		LogDb logDb = new LogDb(app);
		logDb.openWrite();
		SQLiteDatabase db = logDb.getDb();
		AuditLog log = new AuditLog(AUDIT);
		log.insert(db);

		AuditLog found = AuditLog.find(db, log.get_id());
		// Calendar.getInstance uses the default time zone, so the decoded minute is checked in
		// local time.
		Calendar cal = Calendar.getInstance();
		cal.setTime(found.getDate());
		assertDate(cal, 2026, 12, 15, 10, 42);
		assertEquals(AuditLog.BatteryStatus.BAT_MEDIUM, found.getBattery());
		assertEquals(3, found.getNgCount());
		assertTrue(found.isDeadBolt());
		assertEquals(5, found.getRoomType());
		assertEquals(0x01234, found.getRoom());
		assertTrue(found.isError());
		assertEquals(1, AuditLog.list(db).size());
		assertNull(AuditLog.find(db, log.get_id() + 1));
		logDb.close();

		// A record one byte short gives a null date instead of throwing.
		AuditLog empty = new AuditLog(new byte[7]);
		assertNull(empty.getDate());
	}

	@Test
	public void deleteOverDataKeepsNewestRows() {
		LogDb logDb = new LogDb(app);
		logDb.openWrite();
		SQLiteDatabase db = logDb.getDb();
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			AuditLog log = new AuditLog(AUDIT);
			log.insert(db);
			ids.add(log.get_id());
		}
		// Of five rows, the two newest remain, the fourth and fifth ids, and list returns them in
		// id order.
		AuditLog.deleteOverData(db, 2);
		List<AuditLog> left = AuditLog.list(db);
		assertEquals(2, left.size());
		assertEquals((long) ids.get(3), left.get(0).get_id());
		assertEquals((long) ids.get(4), left.get(1).get_id());
		logDb.close();
	}

	@Test
	public void ngInfoIsSetSavedAndLoaded() {
		NgInfo ng = NgInfo.get(app);
		ng.set(new byte[] {0x15, 2, 7, 3, 0x35, (byte) 0x8F, 0x55, 0x40, 0, 0, 0x04, (byte) 0xB3, 9, 9, 9, 9});
		ng.save(app);
		// These in-memory changes, 15 zero bytes and room 1, must be overwritten by load. The
		// asserts read bytes 0 to 3 as error, room type, spNo and battery, and bytes 10-11 (04 B3
		// = 1203) as the room.
		ng.set(new byte[15]);
		ng.setRoom(1);
		ng.load(app);
		assertEquals(0x15, ng.getError());
		assertEquals(2, ng.getRoomType());
		assertEquals(7, ng.getSpNo());
		assertEquals(3, ng.getBattery());
		assertEquals(1203, ng.getRoom());
		Calendar cal = Calendar.getInstance();
		cal.setTime(ng.getDate());
		assertDate(cal, 2026, 12, 15, 10, 42);
	}

	@Test
	public void tempKeyIsKeptAsHexAndCountersReset() {
		TempData temp = TempData.get(app);
		temp.load(app);
		// With nothing saved, the temp key is an empty array, not null.
		assertEquals(0, temp.getTempKey().length);
		temp.setTempKey(new byte[] {0x0a, (byte) 0xbc, 0x7f});
		temp.save(app);
		// The key is stored as hex under temp.temp_key in alv2_core.dat. It is upper-cased so that
		// either case passes.
		assertEquals("0ABC7F", app.getSharedPreferences("alv2_core.dat", Context.MODE_PRIVATE)
				.getString("temp.temp_key", null).toUpperCase());
		temp.setTempKey(null);
		// setTempKey(null) changes only memory; load brings back the saved bytes.
		temp.load(app);
		assertArrayEquals(new byte[] {0x0a, (byte) 0xbc, 0x7f}, temp.getTempKey());

		temp.setNakCount(2);
		temp.setSuccssCount(3);
		temp.resetDebugInfo();
		assertEquals(0, temp.getNakCount());
		assertEquals(0, temp.getSuccessCount());
	}

	@Test
	public void bleLogLineShowsMinutesSecondsAndMillis() {
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.DECEMBER, 15, 10, 4, 5);
		cal.set(Calendar.MILLISECOND, 67);
		// Minutes, seconds and milliseconds are zero-padded: 4 gives "04" and 67 gives "067". The
		// hour is not shown.
		assertEquals("04:05.067 scan", new BleLog(cal.getTime(), "scan").toString());
	}
}

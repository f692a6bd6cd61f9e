/*
 * Covers receiving a key from a CCU, which is a LockStandIn of room type 255 that sends sendKey
 * and sendAtt after the key exchange. It also covers the rules in Alv2Service.saveKeyData and the
 * RSSI-setting action. Results come from notify type 101 for receiving, 111 for the MNT broadcast
 * and 102 for the RSSI action.
 */
package com.zallania.alv2core.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zallania.alv2core.NativeTestRunner;
import com.zallania.alv2core.data.Alv2Key;
import com.zallania.alv2core.data.KeyBytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(NativeTestRunner.class)
@Config(shadows = ShadowAlv2Utility.class)
public class RecvServiceTest extends ServiceTestBase {

	private void receiveFromCcu(byte[] att) throws Exception {
		lock = new LockStandIn(MAC, 255, 1203);
		lock.sendKey = KeyBytes.key(3);
		lock.sendAtt = att;
		// The service is told to expect room 1203. It compares that room with the room in the
		// attribute data the CCU sends.
		starter.startRecv(1203, -100, 5000);
		ServiceController<Alv2Service> service = startSent();
		lock.advertise();
		finish(service);
	}

	@Test
	public void receivesKeyFromCcuAndStoresIt() throws Exception {
		byte[] att = KeyBytes.att(1203, "Room 1203");
		receiveFromCcu(att);
		Intent mnt = broadcast(MiwaSppService.ACTION_MNT_NOTIFY, 111);
		assertEquals(0, mnt.getIntExtra(MiwaSppService.EXT_RESULT, -1));
		Intent res = broadcast(MiwaSppService.ACTION_NOTIFY, 101);
		assertEquals(0, res.getIntExtra(MiwaSppService.EXT_RESULT, -1));
		Alv2Key key = Alv2Key.find(keyDb, res.getLongExtra(Alv2Service.EXT_KEY_ID, -1));
		assertNotNull(key);
		// A key built from the same bytes gives the expected ci and co, so the comparison shows
		// that both dates survived storing.
		Alv2Key sent = new Alv2Key(KeyBytes.key(3), att);
		assertEquals(1203, key.getRoom());
		assertEquals("Room 1203", key.getKeyName());
		assertEquals(sent.getCi(), key.getCi());
		assertEquals(sent.getCo(), key.getCo());
	}

	@Test
	public void keyForAnotherRoomIsKilledAndNotStored() throws Exception {
		// Room 1204 does not match the expected 1203. The service must send the MAN command KILL,
		// store nothing and report a non-zero result.
		receiveFromCcu(KeyBytes.att(1204, "Room 1204"));
		assertTrue(lock.manCommands.contains(MiwaSppService.SppCmd.KILL));
		assertTrue(storedKeys().isEmpty());
		assertTrue(notifyResult(101) != 0);
	}

	@Test
	public void sendOnlyKeyReplacesAllKeysAndBlocksRoomKeys() {
		// Created but never started: saveKeyData is called directly, with no Bluetooth involved.
		Alv2Service service = Robolectric.buildService(Alv2Service.class).create().get();
		assertTrue(service.saveKeyData(KeyBytes.key(1), KeyBytes.att(1203, "Room")) > 0);
		// A room-0 key replaces every stored key, leaving one row, and its co is set to 2099-12-31
		// 23:59 GMT whatever the attribute data held. After that, a room key is refused with -1.
		long id = service.saveKeyData(KeyBytes.key(2), KeyBytes.att(0, "Staff"));
		assertEquals(1, storedKeys().size());
		Calendar co = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		co.setTime(Alv2Key.find(keyDb, id).getCo());
		assertEquals(2099, co.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, co.get(Calendar.MONTH));
		assertEquals(31, co.get(Calendar.DAY_OF_MONTH));
		assertEquals(23, co.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, co.get(Calendar.MINUTE));
		assertEquals(-1, service.saveKeyData(KeyBytes.key(3), KeyBytes.att(1204, "Room")));
	}

	@Test
	public void setsLockRssiThreshold() throws Exception {
		lock = new LockStandIn(MAC, 2, 1203);
		// The action is given as a literal string. The byte -70 must reach the lock as the third
		// byte of the body of command 0x03 0x01.
		app.startService(new Intent(app, Alv2Service.class).setAction("action_set_rssi")
				.putExtra(Alv2Service.EXT_SERIAL, SERIAL).putExtra(Alv2Service.EXT_SET_RSSI, (byte) -70));
		ServiceController<Alv2Service> service = startSent();
		lock.advertise();
		finish(service);
		assertEquals(-70, lock.received.get(lock.indexOf(0x03, 0x01))[2]);
		assertEquals(0, notifyResult(102));
	}
}

/*
 * Drives Alv2Service through whole authentications against a LockStandIn on Robolectric's
 * Bluetooth shadows, then checks the notify broadcasts, the stored data and the PDUs the lock
 * received. Each run stores a key, sends the start intent through starter, starts the service with
 * startSent and lets the lock advertise and connect. It then waits in finish until the service
 * stops itself and reads the result from the broadcast of notify type 100. The lock field survives
 * repeated authenticate calls within one test, so a second run meets the same lock and its saved
 * AES keys; ServiceTestBase shuts the lock down after each test.
 */
package com.zallania.alv2core.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zallania.alv2core.NativeTestRunner;
import com.zallania.alv2core.data.AesKey;
import com.zallania.alv2core.data.AuditLog;
import com.zallania.alv2core.data.KeyBytes;
import com.zallania.alv2core.data.LogDb;
import com.zallania.alv2core.data.NgInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

@RunWith(NativeTestRunner.class)
@Config(shadows = ShadowAlv2Utility.class)
public class AuthServiceTest extends ServiceTestBase {
	/**
	 * Seed 7; the refusal test makes the lock accept seed 8 instead, so this key differs from the
	 * accepted one.
	 */
	private static final byte[] KEY = KeyBytes.key(7);

	/**
	 * Stores a key for room 1203, sets up a lock that accepts it and runs one authentication;
	 * the given scan records are heard before the lock's.
	 */
	private void authenticate(int roomType, byte[]... adverts) throws Exception {
		// Every call inserts a new row, so a second run in one test authenticates with a new id
		// that holds the same bytes.
		long id = storeKey(KEY, KeyBytes.att(1203, "Guest"));
		// A lock that the test built beforehand keeps its own settings; otherwise the lock has the
		// given room type and room 1203 and accepts KEY.
		if (lock == null) {
			lock = new LockStandIn(MAC, roomType, 1203);
			lock.acceptKey = KEY;
		}
		starter.startAuth(id, -100, -100, 5000);
		ServiceController<Alv2Service> service = startSent();
		// The extra records reach the scan callbacks before the lock's own, so the service has to
		// pass over them and still find the lock.
		for (byte[] advert : adverts) {
			lock.advertise(advert);
		}
		lock.advertise();
		finish(service);
	}

	/**
	 * Counts the PDU bodies whose first byte is the given CRYPT command and that are at most 41
	 * bytes long (command byte plus 40-byte public key). The length bound leaves out longer bodies
	 * whose first byte merely happens to match.
	 */
	private int count(int cryptCmd) {
		int n = 0;
		synchronized (lock.received) {
			for (byte[] body : lock.received) {
				n += body[0] == cryptCmd && body.length <= 41 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void authenticatesAtGuLockThenReusesCachedAesKey() throws Exception {
		authenticate(2);
		Intent res = broadcast(MiwaSppService.ACTION_NOTIFY, 100);
		assertEquals(0, res.getIntExtra("ext_result", -1));
		assertEquals(MAC, res.getStringExtra("ext_bt_max"));
		assertEquals(1203L, res.getLongExtra("ext_unlock_room", 0));
		assertEquals(2, res.getIntExtra("ext_unlock_room_type", 0));
		assertNotNull(AesKey.find(keyDb, MAC));

		// Resets lastAuthTime as setUpHost does, so the second run starts from the same timing
		// state as the first.
		MiwaSppService.lastAuthTime = new Date(0);
		// Drops the first run's broadcasts, so notifyResult below can only see the second run's
		// result.
		shadowOf(app).clearBroadcastIntents();
		authenticate(2);
		assertEquals(0, notifyResult(100));
		// The lock's received list spans both runs. One key exchange and one key load in total
		// means the second run loaded the AES key saved in the first rather than exchanging a new
		// one.
		assertEquals(1, count(MiwaSppService.CryptCmd.KEY_EX_REQ));
		assertEquals(1, count(MiwaSppService.CryptCmd.KEY_LOAD_REQ));
	}

	@Test
	public void malformedScanRecordsNearbyAreSkipped() throws Exception {
		// An AD length of 0xFF, and a non-zero length in the last byte.
		authenticate(2, new byte[] {(byte) 0xFF, 0x00}, new byte[] {2, 0x01, 0x06, 5});
		// Result 0 shows that the lock's own record, heard after the malformed ones, was still
		// accepted.
		assertEquals(0, notifyResult(100));
	}

	@Test
	public void lockAsksForTheLastPartialFrameAgain() throws Exception {
		lock = new LockStandIn(MAC, 2, 1203);
		lock.acceptKey = KEY;
		// The lock treats the last frame of the first multi-frame PDU as lost and NAKs it once.
		// Success shows the service sent that frame again.
		lock.askResend = true;
		authenticate(2);
		assertEquals(0, notifyResult(100));
	}

	@Test
	public void connectionThatComesAfterTheConnectTimeoutIsClosed() throws Exception {
		long id = storeKey(KEY, KeyBytes.att(1203, "Guest"));
		lock = new LockStandIn(MAC, 2, 1203);
		starter.startAuth(id, -100, -100, 5000);
		ServiceController<Alv2Service> service = startSent();
		lock.advertise(lock.scanRecord());
		// Polls for up to 15 s until the service reaches WAIT_STOP after its connect timeout. Only
		// after that does connect notify the pending GATT connection.
		long end = System.currentTimeMillis() + 15000;
		while (service.get().sppStatus != MiwaSppService.SppStatus.WAIT_STOP) {
			assertTrue("no connect timeout", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		lock.connect();
		finish(service);
		// The late connection must not be left open: the service has to close that GATT link.
		assertTrue(lock.linkClosed());
	}

	@Test
	public void apiLockGetsAttributeDataBeforeTheKey() throws Exception {
		authenticate(250);
		assertEquals(0, notifyResult(100));
		// Room type 250 must send the attribute PDU (0x02 0x02) before the key PDU (0x02 0x01).
		// The room is read 4 bytes big-endian after the 2 command bytes and the 48 bytes before
		// it.
		int att = lock.indexOf(0x02, 0x02);
		assertTrue(att >= 0 && att < lock.indexOf(0x02, 0x01));
		assertEquals(1203, Utility.byteToInt(lock.received.get(att), 2 + 48));
	}

	@Test
	public void auditWriteRequestIsStoredAndAnswered() throws Exception {
		lock = new LockStandIn(MAC, 2, 1203);
		lock.acceptKey = KEY;
		// Makes the lock ask for this audit record to be written before it sends the result. The
		// stored room 4660 is 0x1234, the room that LogAndStateTest decodes from the same record.
		lock.auditRecord = new byte[] {0x35, (byte) 0x8F, 0x55, 0x57, 0x05, 0x01, 0x23, 0x41};
		authenticate(2);
		assertEquals(0, notifyResult(100));
		LogDb logDb = new LogDb(app);
		logDb.openRead();
		List<AuditLog> logs = AuditLog.list(logDb.getDb());
		logDb.close();
		assertEquals(1, logs.size());
		assertEquals(4660, logs.get(0).getRoom());
		byte[] answer = lock.received.get(lock.indexOf(0x02, 0x04));
		// The third byte of the AUDIT_ANS body, right after the 2 command bytes, must be 0.
		assertEquals(0, answer[2]);
	}

	@Test
	public void refusedKeyBroadcastsLockErrorAndKeepsNgInfo() throws Exception {
		lock = new LockStandIn(MAC, 2, 1203);
		// The lock accepts seed 8, so KEY (seed 7) is refused. The asserts below tie byte 0 of
		// ngRecord to the error, byte 3 to the battery and bytes 10-11 (04 B3 = 1203) to the room.
		lock.acceptKey = KeyBytes.key(8);
		lock.ngRecord = new byte[] {0x15, 2, 0, 3, 0x35, (byte) 0x8F, 0x55, 0x40, 0, 0, 0x04, (byte) 0xB3, 0, 0, 0, 0};
		authenticate(2);
		assertEquals(0x15, notifyResult(100));
		NgInfo ng = NgInfo.get(app);
		assertEquals(0x15, ng.getError());
		assertEquals(1203, ng.getRoom());
		assertEquals(3, ng.getBattery());
	}

	@Test
	public void errorResultsWithoutAScan() throws Exception {
		long id = storeKey(KEY, KeyBytes.att(1203, "Guest"));
		// id + 1 is not a stored row, so no key is found; the expected result is 251.
		starter.startAuth(id + 1, -100, -100, 5000);
		finish(startSent());
		assertEquals(251, notifyResult(100));

		// The manifest asks for ACCESS_COARSE_LOCATION; an app that does not gets 248.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.requestedPermissions = new String[0];
		starter.startAuth(id, -100, -100, 5000);
		finish(startSent());
		assertEquals(248, notifyResult(100));

		// With Bluetooth off the result is 253, and no LE scan callback may be left registered.
		shadowOf(adapter).setEnabled(false);
		starter.startAuth(id, -100, -100, 5000);
		finish(startSent());
		assertEquals(253, notifyResult(100));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void scanTimeoutGives249AndOnlyAnotherRoomGives250() throws Exception {
		long id = storeKey(KEY, KeyBytes.att(1203, "Guest"));
		// Nothing advertises within the 300 ms, so the result is 249. Next, a lock for room 1204
		// answers a key for 1203, which gives 250.
		starter.startAuth(id, -100, -100, 300);
		finish(startSent());
		assertEquals(249, notifyResult(100));

		lock = new LockStandIn(MAC, 2, 1204);
		starter.startAuth(id, -100, -100, 300);
		ServiceController<Alv2Service> service = startSent();
		lock.advertise();
		finish(service);
		assertEquals(250, notifyResult(100));
	}

	@Test
	public void serialThatDoesNotVerifyStopsTheServiceWithoutScanning() throws Exception {
		// Built by hand instead of through starter, so the altered serial reaches the service. It
		// fails ShadowAlv2Utility's equality check, and the service must stop without registering
		// a scan.
		Intent intent = new Intent(app, Alv2Service.class).setAction(Alv2Service.ACTION_AUTH)
				.putExtra(Alv2Service.EXT_SERIAL, SERIAL.replace('F', 'E'));
		app.startService(intent);
		ServiceController<Alv2Service> service = startSent();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void stopDuringScanGives252() throws Exception {
		long id = storeKey(KEY, KeyBytes.att(1203, "Guest"));
		starter.startAuth(id, -100, -100, 10000);
		ServiceController<Alv2Service> service = startSent();
		// Exactly one scan callback is registered, so the stop arrives while the scan is running.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		starter.stopService();
		// Delivers the stop intent that starter queued to the same running service, with start id
		// 2.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		finish(service);
		assertEquals(252, notifyResult(100));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}
}

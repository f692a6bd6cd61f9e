/*
 * Before each test it turns the shadow adapter on, opens the key database, builds the starter and
 * resets MiwaSppService's static lastAuthTime and lastRoomNo, which would otherwise carry over
 * between tests in one JVM. After each test it stops the lock's worker thread. Tests call the
 * starter, then startSent, then finish, in that order.
 */
package com.zallania.alv2core.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.data.Alv2Key;
import com.zallania.alv2core.data.Alv2KeyDb;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Date;
import java.util.List;

/**
 * The host's part for the service tests: Bluetooth on, the intent that
 * Alv2ServiceStart sent handed to the service, and the service destroyed once it stopped itself.
 */
public abstract class ServiceTestBase {
	protected static final String SERIAL = ShadowAlv2Utility.TEST_SERIAL;
	protected static final String MAC = "00:11:22:33:44:55";

	protected Application app;
	protected BluetoothAdapter adapter;
	protected SQLiteDatabase keyDb;
	protected Alv2ServiceStart starter;
	protected LockStandIn lock;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		keyDb = new Alv2KeyDb(app).getWritableDatabase();
		// This works only with ShadowAlv2Utility in @Config, since the real check refuses SERIAL.
		starter = new Alv2ServiceStart(app, SERIAL);
		MiwaSppService.lastAuthTime = new Date(0);
		MiwaSppService.lastRoomNo = -1;
	}

	@After
	public void tearDownLock() {
		if (lock != null) {
			lock.shutdown();
		}
	}

	/** Starts the service with the intent that the last Alv2ServiceStart call sent. */
	protected ServiceController<Alv2Service> startSent() {
		Intent intent = shadowOf(app).getNextStartedService();
		// getNextStartedService removes the oldest intent that has not been taken, so each starter
		// call is matched by exactly one startSent. The command runs with start id 1.
		return Robolectric.buildService(Alv2Service.class, intent).create().startCommand(0, 1);
	}

	/** Waits, bounded, until the service stopped itself, then destroys it as Android would. */
	protected void finish(ServiceController<Alv2Service> service) throws InterruptedException {
		// Polls every 20 ms for up to 20 s; if the service has not stopped itself by then, the
		// assertion fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!shadowOf(service.get()).isStoppedBySelf()) {
			assertTrue("the service did not stop itself", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// isStoppedBySelf only records stopSelf, so onDestroy runs only through this call.
		service.destroy();
	}

	/** The last broadcast sent with this action and notify type, or null. */
	protected Intent broadcast(String action, int type) {
		Intent found = null;
		// Scans every broadcast so that the last match wins.
		for (Intent it : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(it.getAction()) && it.getIntExtra(MiwaSppService.EXT_NOTIFY_TYPE, -1) == type) {
				found = it;
			}
		}
		return found;
	}

	protected int notifyResult(int type) {
		// If no such broadcast was sent, this throws NullPointerException, which fails the test.
		return broadcast(MiwaSppService.ACTION_NOTIFY, type).getIntExtra(MiwaSppService.EXT_RESULT, -1);
	}

	protected long storeKey(byte[] key, byte[] att) {
		// Returns the new row id; KeyStoreTest shows -1 for data of the wrong size.
		return new Alv2Key(key, att).insert(keyDb);
	}

	protected List<Alv2Key> storedKeys() {
		return Alv2Key.list(keyDb);
	}
}

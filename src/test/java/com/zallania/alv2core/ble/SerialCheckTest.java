/*
 * Runs without ShadowAlv2Utility, so Alv2ServiceStart meets the real check. The shadow's test
 * serial, a short hex string and null each make its constructor throw IllegalArgumentException.
 */
package com.zallania.alv2core.ble;

import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.zallania.alv2core.NativeTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The real serial check, with no shadow: it refuses what does not verify against its key. */
@RunWith(NativeTestRunner.class)
public class SerialCheckTest {
	@Test
	public void invalidSerialsAreRefused() {
		Application app = RuntimeEnvironment.getApplication();
		assertThrows(IllegalArgumentException.class, () -> new Alv2ServiceStart(app, ShadowAlv2Utility.TEST_SERIAL));
		assertThrows(IllegalArgumentException.class, () -> new Alv2ServiceStart(app, "00112233"));
		assertThrows(IllegalArgumentException.class, () -> new Alv2ServiceStart(app, null));
	}
}

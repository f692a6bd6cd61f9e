/*
 * Robolectric puts this static checkSerial in place of Alv2Utility's, so a serial passes only by
 * exact, case-sensitive equality with TEST_SERIAL; null fails without an exception.
 */
package com.zallania.alv2core.ble;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces the serial (licence) check for the tests that name it in their @Config: only this
 * test serial passes. The real check stays in force everywhere else.
 */
@Implements(className = "com.zallania.alv2core.ble.Alv2Utility")
public class ShadowAlv2Utility {
	public static final String TEST_SERIAL = "00112233445566778899AABBCCDDEEFF"
			+ "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";

	@Implementation
	protected static boolean checkSerial(String serialKey) {
		return TEST_SERIAL.equals(serialKey);
	}
}

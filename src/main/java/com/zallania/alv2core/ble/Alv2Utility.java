/*
 * Checks a serial key. The key is a hex string of (16 + 40) * 2 = 112 characters. The first 16
 * bytes form a serial, and its SHA256 digest is verified against the trailing 40-byte signature
 * with the fixed public key through one shared UEccUtility. Wrong length, null, or any exception
 * gives false.
 */
package com.zallania.alv2core.ble;

import com.zenralia.UEccUtility;

import java.security.MessageDigest;

class Alv2Utility {

	private static UEccUtility uecc = new UEccUtility();

	private static final String PUBKEY = "B13A18B99D6464E246638024CC7C023E53B47A06B02F855D21803B435CDF1CFEF9FF1D43DF1608BC";
	private static final int SERIAL_LENGTH = 16;
	private static final int SIGN_LENGTH = 40;

	public static boolean checkSerial(String serialKey) {
		// serial and signature are hex encoded (2 chars per byte)
		if (serialKey == null || serialKey.length() != (SERIAL_LENGTH + SIGN_LENGTH) * 2) {
			return false;
		}

		try {
			byte[] pubKey = Utility.hexToByte(PUBKEY);
			// The first 32 hex characters are the serial and the remaining 80 are the signature.
			byte[] serial = Utility.hexToByte(serialKey.substring(0, SERIAL_LENGTH * 2));
			byte[] signature = Utility.hexToByte(serialKey.substring(SERIAL_LENGTH * 2));

			MessageDigest md = MessageDigest.getInstance("SHA256");
			byte[] hash = md.digest(serial);

			return uecc.verify(pubKey, hash, signature);
		} catch (Exception e) {

		}
		return false;
	}
}

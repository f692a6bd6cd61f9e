/*
 * Static conversions between bytes, hex text, big-endian unsigned integers and zero-terminated
 * UTF-8 text, with no shared state. The int helpers share one big-endian layout, so byteToInt
 * reads back what setIntToByte wrote for the same index and length.
 */
package com.zallania.alv2core.ble;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Byte, hex and text helpers for the SPP frames, the adverts and the stored data.
 */
public class Utility {

	/**
	 * Hex text, either case, to bytes; "" gives an empty array.
	 */
	public static byte[] hexToByte(String hex) {
		// The length is halved with truncation, so an odd trailing digit is dropped ("ABC" gives
		// only 0xAB), and a pair that is not hex makes Integer.parseInt throw
		// NumberFormatException.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}

	public static String byteToHex(byte[] data) {
		return byteToHex(data, 0, data.length);
	}

	public static String byteToHex(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// Masking with 0xff keeps a negative byte at two upper-case digits: (byte) 0xAB prints
			// "AB", not "FFFFFFAB".
			sb.append(String.format(Locale.US, "%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The unsigned value of one byte.
	 */
	public static int byteToInt(byte b) {
		return b & 0xff;
	}

	/**
	 * length bytes from index, big-endian, unsigned.
	 */
	public static int byteToInt(byte[] data, int index, int length) {
		int ret = 0;
		for (int i = index; i < index + length; i++) {
			// Each step shifts in one more byte, so 04 B3 gives 0x04B3 = 1203. With length 4 the
			// top bit becomes the sign, so FF FF FF FF gives -1, and any bytes past 4 shift the
			// first ones out.
			ret = (ret << 8) | (data[i] & 0xff);
		}
		return ret;
	}

	public static int byteToInt(byte[] data, int index) {
		return byteToInt(data, index, 4);
	}

	/**
	 * Writes value into length bytes from index, big-endian.
	 */
	public static void setIntToByte(byte[] data, int index, int value, int length) {
		// Fills from the last index back, taking the low byte each time: 1203 in 2 bytes gives 04
		// B3, and bits that do not fit in length bytes are dropped.
		for (int i = index + length - 1; i >= index; i--) {
			data[i] = (byte) value;
			value >>>= 8;
		}
	}

	/**
	 * UTF-8 text up to the first zero byte.
	 */
	public static String getUTF8String(byte[] data) {
		int len = 0;
		// With no zero byte, the whole array is decoded.
		while (len < data.length && data[len] != 0) {
			len++;
		}
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}
}

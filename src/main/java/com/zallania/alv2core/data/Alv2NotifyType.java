/*
 * Extends NotifyType with four further notify type codes in the 100–111 range.
 */
package com.zallania.alv2core.data;

public class Alv2NotifyType extends NotifyType {

	public static final int AUTH_RES = 100;
	public static final int RECV_RES = 101;

	public static final int SET_RSSI = 102;

	public static final int RECV_VALIDATING = 111;
}

/*
 * Integer codes for RSSI and connection notifications, each a distinct bit.
 */
package com.zallania.alv2core.data;

public class NotifyType {
    public static final int RSSI = 0x01;
    public static final int CONNECTED = 0x02;
}

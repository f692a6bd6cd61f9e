package com.zallania.alv2core.ble;

import android.content.Context;
import android.content.Intent;

/**
 * Server Service trigger object
 */
public class Alv2ServiceStart {

	private Context context;
	private String serialKey;

	/**
	 * コンストラクタ
	 *
	 * @param context the context
	 * @param serialKey シリアルキー
	 * @throws Exception シリアルキーが不正な場合に IllegalArgumentException を送出
	 */
	public Alv2ServiceStart(Context context, String serialKey) throws Exception {
		// The fields are set before the serial check, but a failed check throws, so no instance
		// with a bad serial ever reaches a caller.
		this.serialKey = serialKey;
		this.context = context;
		//check serial
		if (!Alv2Utility.checkSerial(serialKey)) {
			throw new IllegalArgumentException("Invalid SerialKey");
		}
	}

	/**
	 * start key auth map
	 *
	 * @param keyId           対象キーのID
	 * @param rssiTh          RSSI Threshold
	 * @param rssiCommonTh    RSSI Common Threshold(対象キーが無い場合に比較するRSSI
	 * @param scanStopTimeout scanのタイムアウト(ms)
	 */
	public void startAuth(long keyId, int rssiTh, int rssiCommonTh, int scanStopTimeout) {
		Intent it = new Intent();
		// The service is addressed by class name with the application's package, so the intent is
		// explicit and does not depend on intent filters.
		it.setClassName(context.getApplicationContext(), "com.zallania.alv2core.ble.Alv2Service");
		it.setAction("action_auth");
		it.putExtra("ext_key_id", keyId);
		it.putExtra("ext_rssi_th", rssiTh);
		it.putExtra("ext_common_rssi_th", rssiCommonTh);
		it.putExtra("ext_scan_timeout", scanStopTimeout);
		// The serial goes with every command, including stop, so each intent carries it on its
		// own.
		it.putExtra("ext_serial", serialKey);
		context.startService(it);
	}

	/**
	 * start key receive
	 *
	 * @param recvRoom        受信処理対象のルーム番号
	 * @param rssiTh          RSSI Threshold
	 * @param scanStopTimeout scanのタイムアウト(ms)
	 */
	public void startRecv(long recvRoom, int rssiTh, int scanStopTimeout) {
		Intent it = new Intent();
		it.setClassName(context.getApplicationContext(), "com.zallania.alv2core.ble.Alv2Service");
		it.setAction("action_recv");
		it.putExtra("ext_rssi_th", rssiTh);
		it.putExtra("ext_scan_timeout", scanStopTimeout);
		it.putExtra("ext_recv_room", recvRoom);
		it.putExtra("ext_serial", serialKey);
		context.startService(it);
	}


	/**
	 * stop key auth map
	 */
	public void stopService() {
		// Stopping is sent as an action through startService rather than Context.stopService, so
		// the service receives it as a command like the others.
		Intent it = new Intent();
		it.setClassName(context.getApplicationContext(), "com.zallania.alv2core.ble.Alv2Service");
		it.setAction("action_scan_stop");
		it.putExtra("ext_serial", serialKey);
		context.startService(it);
	}
}

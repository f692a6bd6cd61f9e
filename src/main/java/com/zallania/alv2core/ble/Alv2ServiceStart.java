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
		it.setAction(Alv2Service.ACTION_AUTH);
		it.putExtra(Alv2Service.EXT_KEY_ID, keyId);
		it.putExtra(MiwaSppService.EXT_RSSI_TH, rssiTh);
		it.putExtra(MiwaSppService.EXT_COMMON_RSSI_TH, rssiCommonTh);
		it.putExtra(MiwaSppService.EXT_SCAN_TIMEOUT, scanStopTimeout);
		// The serial goes with every command, including stop, so each intent carries it on its
		// own.
		it.putExtra(Alv2Service.EXT_SERIAL, serialKey);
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
		it.setAction(Alv2Service.ACTION_RECV);
		it.putExtra(MiwaSppService.EXT_RSSI_TH, rssiTh);
		it.putExtra(MiwaSppService.EXT_SCAN_TIMEOUT, scanStopTimeout);
		it.putExtra(Alv2Service.EXT_RECV_ROOM, recvRoom);
		it.putExtra(Alv2Service.EXT_SERIAL, serialKey);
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
		it.setAction(MiwaSppService.ACTION_SCAN_STOP);
		it.putExtra(Alv2Service.EXT_SERIAL, serialKey);
		context.startService(it);
	}
}

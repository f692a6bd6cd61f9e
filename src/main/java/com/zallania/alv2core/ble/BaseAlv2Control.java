/*
 * Abstract callback base. Subclasses must implement onConnect. The other handlers default to doing
 * nothing, and most receive a data buffer with its length.
 */
package com.zallania.alv2core.ble;

/**
 * base alv2 control
 */
public abstract class BaseAlv2Control {

	public abstract void onConnect();

	public void onKeyExAns(byte[] data, int len) { }

	public void onKeyLoadAns(byte[] data, int len) {
	}

	public void onAuditReq(byte[] data, int len) {
	}

	public void onAuthRes(byte[] data, int len) {
	}

	public void onKeyNotify(byte[] data, int len) {
	}

	public void onKeyAttNotify(byte[] data, int len) {
	}

	public void onTxEnd() {
	}
}

/*
 * Runs one Bluetooth session with a lock in one of three modes: authenticate with a stored key,
 * receive a key from a CCU unit, or push an RSSI threshold. onStartCommand picks a control object
 * and its thresholds, then starts a scan behind a foreground notification. getAcceptADV filters
 * advertisements by mode. Received PDUs go from onRecvComplete through onRecvCrypt or onAlv2Data
 * to the active control, which advances its own send sequence on each transmit end and finishes
 * with discAndStop. The shared result field, preset to BLE_COMM_ERROR, is mapped and broadcast
 * once in onSppDisconnected.
 */
package com.zallania.alv2core.ble;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zallania.alv2core.data.Alv2Key;
import com.zallania.alv2core.data.Alv2KeyDb;
import com.zallania.alv2core.data.Alv2NotifyType;
import com.zallania.alv2core.data.Alv2ResultCode;
import com.zallania.alv2core.data.AuditLog;
import com.zallania.alv2core.data.LogDb;
import com.zallania.alv2core.data.NgInfo;
import com.zallania.alv2core.data.TempData;
import com.zallania.alv2lib.R;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Alv2Service extends MiwaSppService {
	public static final String ACTION_AUTH = "action_auth";
	public static final String ACTION_RECV = "action_recv";
	private static final String ACTION_SET_RSSI = "action_set_rssi";
	public static final String EXT_KEY_ID = "ext_key_id";
	public static final String EXT_RECV_ROOM = "ext_recv_room";
	public static final String EXT_KEY_CACHE = "ext_key_cache";
	public static final String EXT_SET_RSSI = "ext_set_rssi";
	public static final String EXT_SERIAL = "ext_serial";
	
	/**
	 * Two-byte command codes written big-endian at the start of every RAW payload, and read back
	 * the same way by onAlv2Data.
	 */
	public static class LockCmd {
		public static final short KEY_NOTIFY       = 0x0201;
		public static final short KEY_ATT_NOTIFY   = 0x0202;
		public static final short AUDIT_REQ        = 0x0203;
		public static final short AUDIT_ANS        = 0x0204;
		public static final short AUTH_RES_NOTIFY  = 0x0205;
		public static final short SET_RSSI_NOTIFY  = 0x0301;
	}

	/**
	 * Serves as the foreground notification id and as the starting scan timeout, which each mode
	 * branch in onStartCommand overwrites.
	 */
	protected static final int CODE_SCAN = 1000;
	
	/**
	 * Compared with the byte at offset 2 of an AUTH_RES_NOTIFY frame.
	 */
	private static final int AUTH_RES_SUCCESS = 0;
	private static final int AUTH_RES_NG      = 1;
	
	/**
	 * Key loaded for authentication; read by sendKeyData, sendKeyAttDataForApi and the
	 * advertisement room checks.
	 */
	private SendAlv2Key keyData;
	/**
	 * Active strategy. onStartCommand sets it only while sppStatus is DISC, and onSppDisconnected
	 * compares it by identity to choose the broadcast.
	 */
	private BaseAlv2Control control;
	
	/**
	 * Key and attribute bodies from the lock in receive mode; both must be non-null before
	 * verification or saving.
	 */
	private byte[] recvKeyData;
	private byte[] recvAttData;
	private TempData tempData;
	private boolean isKeyCache;
	/**
	 * Outcome reported on disconnect. A value still at BLE_COMM_ERROR tells onSppDisconnected that
	 * nothing replaced the preset.
	 */
	private int result;
	/**
	 * Row id from saveKeyData, -1 when refused; stays 0 if no key was saved.
	 */
	private long storeKeyId;
	/**
	 * Room the received key and the CCU advertisement must match; -1 when the intent omits it.
	 */
	private long recvRoom;
	
	private byte setRssiValue;

	/**
	 * Base RSSI thresholds. commonRssiTh applies only to EVU advertisements in authentication
	 * mode.
	 */
	private int rssiTh;
	private int commonRssiTh;

	/**
	 * Presets the result so a session that ends without a reply reports a communication error.
	 */
	public void onCreate() {
		super.onCreate();
		tempData = TempData.get(this);
		result = Alv2ResultCode.BLE_COMM_ERROR;
	}
	
	/**
	 * A null intent or a serial rejected by checkSerial stops at once. Every path returns
	 * START_NOT_STICKY, so the system does not redeliver the intent.
	 */
	public int onStartCommand (Intent intent, int flags, int startId) {
		if( intent == null ){
			discAndStop();
			return START_NOT_STICKY;
		}
		String serial = intent.getStringExtra(EXT_SERIAL);
		if(!Alv2Utility.checkSerial(serial)) {
			discAndStop();
			return START_NOT_STICKY;
		}
		if( ACTION_SCAN_STOP.equals(intent.getAction())){
			// A stop request during disconnect or stop is ignored, so USER_CANCEL cannot overwrite
			// a result already decided.
			if( sppStatus != SppStatus.WAIT_DISC && sppStatus != SppStatus.WAIT_STOP ) {
				stopScan();
				result = Alv2ResultCode.USER_CANCEL;
				discAndStop();
			}
			return START_NOT_STICKY;			
		} else {
			int timeout = CODE_SCAN;
			if( ACTION_AUTH.equals(intent.getAction())) {
				// New sessions start only from DISC. A start intent that arrives mid-session
				// leaves the control and thresholds unchanged.
				if( sppStatus == SppStatus.DISC ) {
					long keyId = intent.getLongExtra(EXT_KEY_ID, -1);
					keyData = (SendAlv2Key)loadKeyData(keyId);
					if(keyData == null) {
						addLog("鍵データがありません");
						result = Alv2ResultCode.PROC_ERROR;
						discAndStop();
						return START_NOT_STICKY;
					}
					control = authControl;
					rssiTh = intent.getIntExtra(EXT_RSSI_TH, DEF_RSSI_TH);
					// Unless the caller gives a separate value, EVU advertisements use the same
					// threshold as other rooms.
					commonRssiTh = intent.getIntExtra(EXT_COMMON_RSSI_TH, rssiTh);
					timeout = intent.getIntExtra(EXT_SCAN_TIMEOUT, Timeout.SCAN);
					// Cached AES keys are used by default; false forces a fresh key exchange and
					// skips the key save step.
					isKeyCache = intent.getBooleanExtra(EXT_KEY_CACHE,  true);
					filterMac = intent.getStringArrayExtra(EXT_FILTER_MAC);
					txMinInterval = TX_MIN_INTERVAL_AUTH;
					addLog(String.format(Locale.US, "scan_auth room=%d", keyData.getRoom()));
				}
			} else if( ACTION_RECV.equals(intent.getAction())) {
				if( sppStatus == SppStatus.DISC) {
					control = recvKeyControl;
					rssiTh = intent.getIntExtra(EXT_RSSI_TH, DEF_RSSI_TH);
					timeout = intent.getIntExtra(EXT_SCAN_TIMEOUT, Timeout.SCAN);
					recvRoom = intent.getLongExtra(EXT_RECV_ROOM, -1);
					txMinInterval = TX_MIN_INTERVAL_RECV;
					addLog(String.format(Locale.US, "scan_recv room=%d", recvRoom));
				}
			} else if( ACTION_SET_RSSI.equals(intent.getAction())) {
				if( sppStatus == SppStatus.DISC) {
					control = setRssiControl;
					rssiTh = intent.getIntExtra(EXT_RSSI_TH, DEF_RSSI_TH);
					commonRssiTh = intent.getIntExtra(EXT_COMMON_RSSI_TH, rssiTh);
					timeout = intent.getIntExtra(EXT_SCAN_TIMEOUT, Timeout.SCAN);
					setRssiValue = intent.getByteExtra(EXT_SET_RSSI, (byte)0x00);
				}
			}
			
			// Bluetooth setup, permission and scan start are checked in that order. Each failure
			// stops with its own result; a failed scan start keeps the preset BLE_COMM_ERROR. The
			// notification is posted only once scanning runs.
			if( sppStatus == SppStatus.DISC ){
				if(!initBt()) {
					result = Alv2ResultCode.BLE_DISABLED;
					discAndStop();
				} else if (!checkPermission()) {
					result = Alv2ResultCode.BLE_NO_PERMISSION;
					discAndStop();
				}else if(!scanStart(timeout) ) {
					addLog("スキャンの開始に失敗しました");
					discAndStop();
				} else {
					setNotification();
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Tapping the notification sends ACTION_SCAN_STOP back to this service once, which cancels the
	 * scan with USER_CANCEL. The notification shares the CODE_SCAN id.
	 */
	private void setNotification() {

		Intent stopIt = new Intent(this, Alv2Service.class);
		stopIt.setAction(ACTION_SCAN_STOP);
		PendingIntent pending = PendingIntent.getService(this, 100, stopIt, PendingIntent.FLAG_ONE_SHOT);
		Notification.Builder nc = new Notification.Builder(this);
		nc.setSmallIcon(17301583);
		nc.setContentTitle(getNotifyTitle());
		nc.setContentText(getNotifyText());
		nc.setContentIntent(pending);
		startForeground(CODE_SCAN, nc.build());
	}

	/**
	 * Subclasses can override the notification title and text.
	 */
	protected String getNotifyTitle() {
		return getString(R.string.ble_notify_title);
	}

	protected String getNotifyText() {
		return getString(R.string.ble_notify_message);
	}

	/**
	 * Routes each completed PDU by type; unknown types are logged and dropped.
	 */
	protected void onRecvComplete(byte type, byte[] data, int len) {
		addLog(String.format("受信:%02x:%s", type, Utility.byteToHex(data, 0, len)));
		switch(type) {
		case PduType.MAN:
			onRecvMan(data, len);
			break;
		case PduType.CRYPT:
			onRecvCrypt(data, len);
			break;
		case PduType.RAW:
			onAlv2Data(data, len);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onSppConnected() {
		control.onConnect();
	}

	/**
	 * Single reporting point. In receive mode, a preset result with no accepted advertisement
	 * becomes BLE_TIMEOUT. In RSSI mode, any untouched result becomes BLE_TIMEOUT. In auth mode,
	 * an accepted lock is reported with its MAC and room; otherwise scanResult separates "nothing
	 * found" from "wrong room".
	 */
	@Override
	protected void onSppDisconnected() {
		if( control == recvKeyControl) {
			if( result == Alv2ResultCode.BLE_COMM_ERROR && advData == null ) { //接続を試行しようとしてから切断された場合
				result = Alv2ResultCode.BLE_TIMEOUT;
			}
			sendBroadcastRecvKeyId(result, storeKeyId);
		} else if(control == setRssiControl) {
			if( result == Alv2ResultCode.BLE_COMM_ERROR ) {
				result = Alv2ResultCode.BLE_TIMEOUT;
			}
			sendBroadcast(Alv2NotifyType.SET_RSSI, result);
		}else {
			if( advData != null ){ //接続を試行しようとしてから切断された場合
				sendBroadcastAuthRes(advData.mac, Alv2NotifyType.AUTH_RES, result, advData.roomNo, advData.roomType);
			} else {
				if(result == Alv2ResultCode.BLE_COMM_ERROR ) { //スキャンのタイムアウトかBLE切断の場合
					if( scanResult == ScanResult.NOT_DETECT ) {
						result = Alv2ResultCode.BLE_TIMEOUT;	
					} else if(scanResult == ScanResult.UNMATCH_ROOM_NO ) {
						result = Alv2ResultCode.BLE_UNMATCH_ROOM_NO;
					}
				}
				sendBroadcastAuthRes("", Alv2NotifyType.AUTH_RES, result, 0, 0);
			}
		}
	}
	
	@Override
	protected void onSppTxEnd() {
		control.onTxEnd();
	}

	
	/**
	 * The first byte selects the crypto answer; the whole buffer goes to the current control.
	 */
	protected void onRecvCrypt(byte[] data, int len) {
		switch(data[0]) {
		case CryptCmd.KEY_EX_ANS:
			control.onKeyExAns(data, len);
			break;
		case CryptCmd.KEY_LOAD_ANS:
			control.onKeyLoadAns(data, len);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the key database read-only and always closes it. onStartCommand casts the result to
	 * SendAlv2Key and treats null as no key.
	 */
	public Alv2Key loadKeyData(long id) {
		Alv2KeyDb db = new Alv2KeyDb(this);
		try {
			SQLiteDatabase sql = db.getReadableDatabase();
			return SendAlv2Key.find(sql, id);
		} finally {
			db.close();
		}
	}
	
	/**
	 * Reads the command big-endian. Controls receive the full buffer, so their bodies start at
	 * offset 2. For AUTH_RES_NOTIFY, the logged byte is the one at offset 2 that onAuthRes tests.
	 */
	protected void onAlv2Data(byte[] data, int len) {
		if( data.length < 2 ) {
			addLog("データ異常");
			discAndStop();
			return;
		}
		ByteBuffer bb = ByteBuffer.wrap(data, 0, len);
		short cmd = bb.getShort();
		switch(cmd) {
		case LockCmd.KEY_NOTIFY:
			addLog("受信:キー情報通知");
			control.onKeyNotify(data, len);
			break;
		case LockCmd.KEY_ATT_NOTIFY:
			addLog("受信:キー付属情報通知");
			control.onKeyAttNotify(data, len);
			break;
		case LockCmd.AUDIT_REQ:
			addLog("受信:オーディット書込み要求");
			control.onAuditReq(data, len);
			break;
		case LockCmd.AUTH_RES_NOTIFY:
			addLog("受信:有効判定結果通知:" + bb.get());
			control.onAuthRes(data, len);
			break;
		default:
			addLog("受信:未対応のコマンド:");
			break;
		}
	}

	/**
	 * Fixed 222-byte frame: the command, then the basic, ext1, ext2 and free blocks. Any unused
	 * tail stays zero and the whole array is sent. Blocks longer than 220 bytes in total would
	 * throw BufferOverflowException.
	 */
	public void sendKeyData() {
		ByteBuffer bb = ByteBuffer.allocate(222);
		bb.putShort(LockCmd.KEY_NOTIFY);
		bb.put(keyData.getBasic());
		bb.put(keyData.getExt1());
		bb.put(keyData.getExt2());
		bb.put(keyData.getFree());
		addLog("送信:カードデータ");
		sendData(bb.array(),  PduType.ENC, Timeout.AUTH_KEY_DATA);
	}
	
	/**
	 * Same frame, but the payload is the temp key kept by receive mode, sent back so the lock can
	 * verify it.
	 */
	public void sendKeyDataForVerify() {
		ByteBuffer bb = ByteBuffer.allocate(222);
		bb.putShort(LockCmd.KEY_NOTIFY);
		bb.put(tempData.getTempKey());
		addLog("送信:カードデータVERIFY");
		sendData(bb.array(),  PduType.ENC, Timeout.VERIFY_KEY_DATA);
	}
	

	/**
	 * 138-byte attribute frame: command, pos, room, then five room2 slots zero-filled when the
	 * list is shorter or null. Next come check-in and check-out as epoch milliseconds, tz, and the
	 * UTF-8 key name cut or zero-padded to KEY_NAME_LENGTH. Last is the stored NG record, or zeros
	 * when there is none or its error is 0. Room values are cast to int.
	 */
	public void sendKeyAttDataForApi() {
		ByteBuffer bb = ByteBuffer.allocate(138);
		bb.putShort(LockCmd.KEY_ATT_NOTIFY);
		bb.put(keyData.getPos());
		bb.putInt((int)keyData.getRoom());
		bb.putInt((int)((keyData.getRoom2() != null && keyData.getRoom2().size() >= 1) ? keyData.getRoom2().get(0) : 0));
		bb.putInt((int)((keyData.getRoom2() != null && keyData.getRoom2().size() >= 2) ? keyData.getRoom2().get(1) : 0));
		bb.putInt((int)((keyData.getRoom2() != null && keyData.getRoom2().size() >= 3) ? keyData.getRoom2().get(2) : 0));
		bb.putInt((int)((keyData.getRoom2() != null && keyData.getRoom2().size() >= 4) ? keyData.getRoom2().get(3) : 0));
		bb.putInt((int)((keyData.getRoom2() != null && keyData.getRoom2().size() >= 5) ? keyData.getRoom2().get(4) : 0));
		bb.putLong(keyData.getCi().getTime());
		bb.putLong(keyData.getCo().getTime());
		bb.putShort((short)keyData.getTz());
		byte[] bin = keyData.getKeyName().getBytes(Charset.forName("UTF-8"));
		// A name of exactly KEY_NAME_LENGTH bytes or longer is cut to that length; a shorter one,
		// say 5 bytes, gets KEY_NAME_LENGTH minus 5 zero bytes.
		if( bin.length >= Alv2Key.KEY_NAME_LENGTH ) {
			bb.put(bin,0,Alv2Key.KEY_NAME_LENGTH);
		} else {
			bb.put(bin);
			bb.put(new byte[Alv2Key.KEY_NAME_LENGTH - bin.length]);
		}
		NgInfo ng = NgInfo.get(this);

		if(ng != null && ng.getError() != 0) {
			bb.putInt((int)ng.getRoom());
			bb.put((byte)ng.getError());
			bb.put((byte)ng.getRoomType());
			bb.put((byte)ng.getSpNo());
			bb.put((byte)ng.getBattery());
			bb.putLong(ng.getDate().getTime());
		} else {
			bb.putInt(0);
			bb.put((byte)0);
			bb.put((byte)0);
			bb.put((byte)0);
			bb.put((byte)0);
			bb.putLong(0);
		}

		addLog("送信:ATTデータ");
		sendData(bb.array(),  PduType.ENC, 2000);
		
	}

	/**
	 * Result byte 0 means the audit record was stored, 1 means it failed.
	 */
	public void sendAuditRes(boolean result) {
		ByteBuffer bb = ByteBuffer.allocate(3);
		bb.putShort(LockCmd.AUDIT_ANS);
		bb.put((byte)(result ? 0 : 1));
		addLog("送信:オーディット応答");
		sendData(bb.array(),  PduType.ENC, Timeout.DEFAULT);
	}

	/**
	 * Always returns true; the send is not checked.
	 */
	public boolean sendSetRssi(byte rssi) {
		ByteBuffer bb = ByteBuffer.allocate(3);
		bb.putShort(LockCmd.SET_RSSI_NOTIFY);
		bb.put(rssi);
		addLog("送信:RSSI閾値");
		sendData(bb.array(),  PduType.ENC, Timeout.DEFAULT);
		return true;
	}

	/**
	 * The keyData parameter hides the field. A ROOM_SMS key gets a fixed far-future GMT check-out
	 * and replaces every stored key. Any other key is refused with -1 while a ROOM_SMS key is
	 * stored; otherwise it is inserted. The row id is returned, and the database always closes.
	 */
	public long saveKeyData(byte[] keyData, byte[] attData) {
		Alv2Key key = new Alv2Key(keyData, attData);
		Alv2KeyDb db = new Alv2KeyDb(this);
		try {
			SQLiteDatabase sql = db.getWritableDatabase();
			if( key.getRoom() == Alv2Key.ROOM_SMS ) {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cal.clear();
				cal.set(2099, Calendar.DECEMBER, 31, 23, 59);
				key.setCo(cal.getTime());
				//送信専用キーは全削除してから保存する
				Alv2Key.deleteAll(sql);
				return key.insert(sql);
			} else {
				List<Alv2Key> list = Alv2Key.list(sql);
				boolean hasSms = false;
				for(Alv2Key k : list) {
					if(k.getRoom( ) == Alv2Key.ROOM_SMS) {
						hasSms = true;
						break;
					}
				}
				if( hasSms ) {
					return -1;
				} else {
					return key.insert(sql);
				}
			}
		} finally {
			db.close();
		}
	}

	//受信キーが妥当か
	public boolean checkSaveKey(byte[] keyData, byte[] attData) {
		// Only the room is checked. On a mismatch, result is set to BLE_COMM_ERROR, which
		// onSppDisconnected reports as-is because an advertisement was accepted.
		Alv2Key key = new Alv2Key(keyData, attData);
		if( key.getRoom() != recvRoom ) {
			result = Alv2ResultCode.BLE_COMM_ERROR;
			return false;
		}
		return true;
	}


	/**
	 * Copies NgInfo.SRC_LENGTH bytes from offset 4, past the command and the two bytes after it,
	 * persists them, and logs the decoded fields. arraycopy throws if the buffer is shorter.
	 */
	public void saveNgInfo(byte[] data) {
		byte[] bin = new byte[NgInfo.SRC_LENGTH];
		System.arraycopy(data, 4, bin, 0, bin.length);
		NgInfo ng = NgInfo.get(this);
		ng.set(bin);
		ng.save(this);
		addLog(String.format(Locale.US,  "error:%02x roomType=%d spNo=%d batt=%d date=%s, room=%d",
				ng.getError(), ng.getRoomType(), ng.getSpNo(), ng.getBattery(), df.format(ng.getDate()), ng.getRoom()));
	}

	/**
	 * Uses the same offset-4 copy for an audit record. Any exception, including a short buffer, is
	 * logged and returns false, which becomes the failure byte of the audit answer.
	 */
	public boolean saveAuditInfo(byte[] data) {
		LogDb db = new LogDb(this);
		try {
			db.openWrite();
			byte[] bin = new byte[AuditLog.SRC_LENGTH];
			System.arraycopy(data, 4, bin, 0, bin.length);
			AuditLog log = new AuditLog(bin);
			addLog(String.format(Locale.US, "date=%s roomType=%d, room=%d, batt=%d", df.format(log.getDate()), log.getRoomType(),  log.getRoom(), log.getBattery()));
			log.insert(db.getDb());
			return true;
		} catch(Exception e) {
			addLog(Log.getStackTraceString(e));
			return false;
		} finally {
			db.close();
		}
	}
	
	/**
	 * Parsing is left to the superclass. The accept rule is measured rssi at least rssiTh plus the
	 * ad's offset, so with rssiTh -70 and offset 5 only -65 or stronger passes. Receive mode takes
	 * only a CCU for recvRoom, and RSSI mode takes any non-CCU. Auth mode checks rooms for GU and
	 * API ads and takes other non-CCU types on signal alone.
	 */
	@Override
	protected MiwaSppService.MiwaSppAdv getAcceptADV(byte[] data, int rssi) {
		MiwaSppService.MiwaSppAdv advData = super.getAcceptADV(data, rssi);
		if( advData != null) {
			String log = String.format(Locale.ROOT, "ADV:roomType=%d, room=%d, rssi_offset=%d, recvRssi=%d",
					advData.roomType, advData.roomNo, advData.rssiOffset, rssi); 
			Log.d(TAG,log);
			addLog(log);
			addLog(String.format(Locale.US,  "rssiTh:%d, commonRssiTh:%d", rssiTh, commonRssiTh));
			if( control == recvKeyControl) {
				if(rssiTh + advData.rssiOffset <= rssi
						&& Alv2Key.RoomType.getType(advData.roomType) == Alv2Key.RoomType.CCU 
						&& advData.roomNo == recvRoom) {
					return advData;
				}
			} else if( control == setRssiControl) {
				if(rssiTh + advData.rssiOffset <= rssi 
						&& Alv2Key.RoomType.getType(advData.roomType) != Alv2Key.RoomType.CCU ) {
					return advData;
				}
			} else if(Alv2Key.RoomType.getType(advData.roomType) == Alv2Key.RoomType.GU 
					|| advData.roomType == Alv2Key.RoomType.API) {
				boolean isValid = false;
				if(rssiTh + advData.rssiOffset <= rssi 
						) {
					// API ads pass only for the key's own primary room, never with a ROOM_SMS key.
					// GU ads pass for any room with a ROOM_SMS key, otherwise for the primary room
					// or any room2 entry.
					if( advData.roomType == Alv2Key.RoomType.API ) {
						if( keyData.getRoom() != Alv2Key.ROOM_SMS && keyData.getRoom() == advData.roomNo) { //自室のみ
							isValid = true;
						}
					} else {
						if( keyData.getRoom() == Alv2Key.ROOM_SMS ) { //送受信処理のみ
							isValid = true;
						} else {
							if( keyData.getRoom() == advData.roomNo) { //本来の自室
								isValid = true;
							} else {
								for(long room : keyData.getRoom2()) {
									if( room == advData.roomNo) { //自室移動後の自室
										isValid = true;
										break;
									}
								}
							}
						}
					}
					// Only an ad above the threshold changes scanResult; a weak ad leaves it as it
					// was.
					if( isValid ) {
						scanResult = ScanResult.DETECTED;
						return advData;
					} else {
						scanResult = ScanResult.UNMATCH_ROOM_NO;
					}
				}
			} else if( advData.roomType != Alv2Key.RoomType.CCU ) {
				int th;
				if( advData.roomType == Alv2Key.RoomType.EVU ) {
					th = commonRssiTh + advData.rssiOffset;
				} else {
					th = rssiTh + advData.rssiOffset;
				}
				if( th <= rssi ) {
					scanResult = ScanResult.DETECTED;
					return advData;
				}
			}
		}
		return null;
	}
	
	/**
	 * Broadcasts ACTION_NOTIFY with type, result, room, room type and MAC. When no lock was
	 * accepted, the MAC is empty and the room values are zero.
	 */
	private void sendBroadcastAuthRes(String mac, int type, int res, long roomNo, int roomType) {
		addLog(String.format("sendBroadcast res=%02x", res));
		Intent intent = new Intent(ACTION_NOTIFY);
	    intent.putExtra(EXT_NOTIFY_TYPE, type);
	    intent.putExtra(EXT_RESULT, res);
		intent.putExtra(EXT_UNLOCK_ROOM, roomNo);
		intent.putExtra(EXT_UNLOCK_ROOM_TYPE, roomType);
		intent.putExtra(EXT_BT_MAC, mac);
	    sendBroadcast(intent);
	}

	/**
	 * Receive-mode result with the stored key id.
	 */
	private void sendBroadcastRecvKeyId(int res, long keyId) {
		addLog(String.format("sendBroadcastRecvKeyId res=%02x", res));
		Intent intent = new Intent(ACTION_NOTIFY);
	    intent.putExtra(EXT_NOTIFY_TYPE, Alv2NotifyType.RECV_RES);
	    intent.putExtra(EXT_RESULT, res);
		intent.putExtra(EXT_KEY_ID, keyId);
	    sendBroadcast(intent);
	}

	/**
	 * Records the last frame sent, so onTxEnd knows whether a follow-up is due; only KEY_ATT_DATA
	 * and KEY_SAVE have one.
	 */
	private enum AuthTxSequence {
		KEY_LOAD_REQ,
		KEY_EX_REQ,
		KEY_ATT_DATA,
		KEY_DATA,
		AUDIT_RES,
		KEY_SAVE
	}
	

	/**
	 * Connect, then either a cached-key load or a key exchange. API rooms get the attribute frame
	 * and then key data; others get key data at once. The lock may ask to store an audit record,
	 * then sends the auth result. A GU success without a held AES key sends a key save before
	 * stopping.
	 */
	private BaseAlv2Control authControl = new BaseAlv2Control () {
		private AuthTxSequence txSeq;
		
		@Override
		public void onConnect() {
			String mac = getDeviceMac();
			addLog("CONNECTED MAC=" + mac);
			aesKey = null;
			// The cache is consulted only when caching is on and the device MAC is known.
			if( mac != null && isKeyCache ) {
				aesKey = loadAesKey(mac);
			}
			if( aesKey != null ) {
				txSeq = AuthTxSequence.KEY_LOAD_REQ;
				sendKeyLoadReq(aesKey.getCreated());
			} else {
				txSeq = AuthTxSequence.KEY_EX_REQ;
				// If the exchange request cannot be sent, the session ends with the preset result.
				if( !sendKeyExReq() ) {
					discAndStop();
				}
			}
		}

		@Override
		public void onKeyExAns(byte[] data, int len) {
			if( Alv2Service.this.onKeyExAns(data, len) ) {
				// For API rooms, key data is sent by onTxEnd after the attribute frame finishes.
				if( Alv2Key.RoomType.getType(advData.roomType) == Alv2Key.RoomType.API) {
					txSeq = AuthTxSequence.KEY_ATT_DATA;
					sendKeyAttDataForApi();
				} else {
					txSeq = AuthTxSequence.KEY_DATA;
					sendKeyData();
				}
			} else {
				addLog("鍵交換失敗");
				discAndStop();
			}
		}
		
		@Override
		public void onKeyLoadAns(byte[] data, int len) {
			if( Alv2Service.this.onKeyLoadAns(data, len) ) {
				if( Alv2Key.RoomType.getType(advData.roomType) == Alv2Key.RoomType.API) {
					txSeq = AuthTxSequence.KEY_ATT_DATA;
					sendKeyAttDataForApi();				
				} else {
					txSeq = AuthTxSequence.KEY_DATA;
					sendKeyData();
				}
			} else { //キーのロードに失敗したとき
				//キャッシュキーを破棄して鍵交換をやり直す
				aesKey = null;
				// The return of sendKeyExReq is not checked on this retry.
				txSeq = AuthTxSequence.KEY_EX_REQ;
				sendKeyExReq();
			}
		}

		@Override
		public void onAuditReq(byte[] data, int len) {
			boolean res = Alv2Service.this.saveAuditInfo(data);
			txSeq = AuthTxSequence.AUDIT_RES;
			Alv2Service.this.sendAuditRes(res);
		}

		@Override
		public void onAuthRes(byte[] data, int len) {
			if( len < 3 ) {
				Alv2Service.this.addLog("onAuthRes:lengthError");
				Alv2Service.this.discAndStop();
				return;
			}
			// Success raises the success count and records the last room and time. A key save
			// follows only for GU rooms with caching on and no AES key held.
			if( data[2] == AUTH_RES_SUCCESS ) {
				Alv2Service.this.addLog("onAuthRes: Success:00");
				tempData.setSuccssCount(tempData.getSuccessCount() + 1);
				lastRoomNo = advData.roomNo;
				lastAuthTime = new Date();

				if(Alv2Key.RoomType.getType(advData.roomType)  == Alv2Key.RoomType.GU 
						&& isKeyCache 
						&& aesKey == null) {
					result = data[2];
					txSeq = AuthTxSequence.KEY_SAVE;
					sendKeySave(keyData.getCo());
				} else {
					result = data[2];
					discAndStop();
				}
			} else if(data[2] == AUTH_RES_NG && 20 <= len ){
				addLog(String.format("onAuthRes: res=%02x", data[4]));
				tempData.setSuccssCount(tempData.getSuccessCount() + 1);
				result = data[4];
				saveNgInfo(data);
				discAndStop();
			} else {
				Alv2Service.this.addLog("onAuthRes:lengthError");
				discAndStop();
			}
		}
		

		// Only completed attribute and key-save transmits trigger a next step.
		@Override
		public void onTxEnd() {
			addLog("onTxEnd");
			switch(txSeq) {
			case KEY_SAVE:
				onKeySaveEnd();
				break;
			case KEY_ATT_DATA:
				txSeq = AuthTxSequence.KEY_DATA;
				sendKeyData();
				break;
			default:
				break;
			}
		}

		// Persists the AES key only when one is held, then stops.
		protected void onKeySaveEnd() {
			if( aesKey != null ) {
				saveAesKey(aesKey);
			}
			discAndStop();
		}
	};
	
	
	
	/**
	 * Has no send sequence. Key exchange, then the lock's key and attribute frames. The room is
	 * checked, the key is echoed back for verification, and a successful result saves it. The link
	 * then disconnects after DETECT_RETRY_TIME.
	 */
	private BaseAlv2Control recvKeyControl = new BaseAlv2Control () {
		private static final int DETECT_RETRY_TIME = 500;

		@Override
		public void onConnect() {
			String mac = getDeviceMac();
			addLog("CONNECTED-PC:" + mac);
			sendKeyExReq();
		}

		@Override
		public void onKeyExAns(byte[] data, int len) {
			if( !Alv2Service.this.onKeyExAns(data, len) ) {
				addLog("鍵交換失敗");
				discAndStop();
			}
		}
		
		// A frame shorter than the command plus KEY_NOTIFY_BODY_LENGTH is ignored, leaving
		// recvKeyData null, so the later attribute frame fails the order check. The body is
		// persisted in tempData for the verify send and the save.
		@Override
		public void onKeyNotify(byte[] data, int len) {
			if( Alv2Key.KEY_NOTIFY_BODY_LENGTH <= len - 2 ) {
				recvKeyData = new byte[Alv2Key.KEY_NOTIFY_BODY_LENGTH];
				System.arraycopy(data, 2, recvKeyData, 0, recvKeyData.length);
				tempData.setTempKey(recvKeyData);
				tempData.save(Alv2Service.this);
			}
		}

		@Override
		public void onKeyAttNotify(byte[] data, int len) {
			if( Alv2Key.KEY_ATT_NOTIFY_BODY_LENGTH <= len - 2 ) {
				recvAttData = new byte[Alv2Key.KEY_ATT_NOTIFY_BODY_LENGTH];
				System.arraycopy(data, 2, recvAttData, 0, recvAttData.length);
			}
			// The attribute frame must follow a stored key frame; both bodies are needed for the
			// room check.
			if( recvKeyData != null && recvAttData != null ) {
				if(Alv2Service.this.checkSaveKey(recvKeyData, recvAttData)) {
					sendKeyDataForVerify();
				} else {
					// A room mismatch sends KILL before disconnecting.
					sendSppCmd(SppCmd.KILL, null);
					discAndStop();
				}
			} else {
				addLog("不正な順序でコマンドを受信");
				discAndStop();
			}
		}

		// A success saves the key, sets SUCCESS and reports RECV_VALIDATING before the delayed
		// disconnect. A non-success code is only logged, so the session continues until something
		// else ends it.
		@Override
		public void onAuthRes(byte[] data, int len) {
			if( recvKeyData != null && recvAttData != null ) {
				if( len < 3 ) {
					addLog("onAuthRes 不正なコマンドを受診");
					discAndStop();
					return;
				}
				if( data[2] == AUTH_RES_SUCCESS ) {
					addLog("onAuthRes Success:00");
					storeKeyId = Alv2Service.this.saveKeyData(tempData.getTempKey() , recvAttData);
					result = Alv2ResultCode.SUCCESS;
					sendMntBroadcast(Alv2NotifyType.RECV_VALIDATING, result);
					disconnect(DETECT_RETRY_TIME);
				} else  {
					addLog(String.format("onAuthRes ERROR:res=%02x", data[2]));
				}
			} else {
				addLog("onAuthRes 不正な順序でコマンドを受診");
				discAndStop();
			}
		}

	};




	/**
	 * Tracks whether the threshold frame has been sent.
	 */
	private enum SetRssiSequence {
		KEY_EX_REQ,
		SET_RSSI,
	}

	/**
	 * Key exchange, then the one-byte threshold. SUCCESS is set only when that transmit ends; any
	 * earlier end is reported by onSppDisconnected as BLE_TIMEOUT.
	 */
	private BaseAlv2Control setRssiControl = new BaseAlv2Control () {
		private SetRssiSequence txSeq;

		@Override
		public void onConnect() {
			String mac = getDeviceMac();
			addLog("CONNECTED-PC:" + mac);
			txSeq = SetRssiSequence.KEY_EX_REQ;
			sendKeyExReq();
		}

		@Override
		public void onKeyExAns(byte[] data, int len) {
			if( Alv2Service.this.onKeyExAns(data, len) ) {
				txSeq = SetRssiSequence.SET_RSSI;
				sendSetRssi(setRssiValue);
			} else {
				addLog("鍵交換失敗");
				discAndStop();
			}
		}

		@Override
		public void onTxEnd() {
			switch(txSeq) {
				case SET_RSSI:
					onTxSetRssiEnd();
					break;
				default:
					break;
			}
		}

		protected void onTxSetRssiEnd() {
			result = Alv2ResultCode.SUCCESS;
			addLog("RSSI設定完了");
			discAndStop();
		}

	};
	
	

	/**
	 * Shared formatter for NG and audit log lines only; it uses a two-digit year and the default
	 * time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	private static DateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm"); 
}

/*
 * Runs a Bluetooth LE client as an Android service that scans for an accepted advertisement,
 * connects to it, and exchanges framed SPP messages over one notify characteristic and one write
 * characteristic. initBt must succeed before scanStart, because scanStart uses btAdapter directly.
 * onLeScan picks a device through getAcceptADV, and the GATT callback moves it through service
 * discovery and CCCD setup into IDLE. After that, onRecv reassembles incoming frames, and sendData
 * with sendNextFrame splits outgoing data into frames of at most 20 bytes. Progress is held in
 * sppStatus, with startProc marking the start of the current wait, and a 20 ms Timer started by
 * scanStart enforces the per-state timeouts. CRYPT messages set up an ECDH-derived key, after
 * which ENC payloads are AES-CBC encrypted behind a random 16-byte IV.
 */
package com.zallania.alv2core.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zallania.alv2core.data.AesKey;
import com.zallania.alv2core.data.Alv2KeyDb;
import com.zallania.alv2core.data.BleLog;
import com.zallania.alv2core.data.NotifyType;
import com.zallania.alv2core.data.TempData;
import com.zenralia.UEccUtility;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Miwa SPP Service
 */
public class MiwaSppService extends Service implements BluetoothAdapter.LeScanCallback {
	protected static final String TAG = MiwaSppService.class.getSimpleName();

	private static final boolean DEBUG=false;	// デバッグ時:true リリース時:false

	/**
	 * Limit for the single shared retry counter; discovery, CCCD writes, TX restarts and RX NAKs
	 * each increment retry and call discAndStop once it passes this value, and each phase resets
	 * retry to 0 when it starts.
	 */
	private static final int    RETRY_MAX            = 10;						// リトライ回数
	private static final int	ANDROID_M_API_LEVEL  = 23;						// Android M API Level
	/**
	 * onLeScan ignores an advertisement for the room that last authenticated when less than this
	 * many milliseconds have passed since lastAuthTime.
	 */
	private static final int    AUTH_INTERVAL        = 10000;					// 認証間隔[ms]

	// 外部I/F仕様
	public  static final String ACTION_SCAN_STOP     = "action_scan_stop";		// ACTION: scan stop要求
	public  static final String EXT_RSSI_TH          = "ext_rssi_th";			// EXTRA:  個別RSSI閾値
	public  static final String EXT_COMMON_RSSI_TH   = "ext_common_rssi_th";	// EXTRA:  設備共通RSSI閾値
	public  static final String EXT_SCAN_TIMEOUT     = "ext_scan_timeout";		// EXTRA:  スキャンタイムアウト
	public  static final String EXT_FILTER_MAC       = "ext_filter_mac";		// EXTRA:  動作対象MAC
	/**
	 * sendBroadcast(int,int) sends on ACTION_NOTIFY, while connection events and RSSI reports go
	 * out on ACTION_MNT_NOTIFY.
	 */
	public  static final String ACTION_NOTIFY        = "com.zallania.miwasppservice.action_notify";		// 一般通知
	public  static final String ACTION_MNT_NOTIFY    = "com.zallania.miwasppservice.action_mnt_notify";		// メンテ電通知
	public  static final String EXT_NOTIFY_TYPE      = "ext_notify_type";		// 通知種別
	public  static final String EXT_RESULT           = "ext_result";			// DIR-SIGN
	public  static final String EXT_RSSI             = "";             // RSSI
	public  static final String EXT_UNLOCK_ROOM      = "ext_unlock_room";		// 解錠対象部屋番号
	public  static final String EXT_UNLOCK_ROOM_TYPE = "ext_unlock_room_type";	// 解錠対象部屋種類
	public  static final String EXT_BT_MAC			 = "ext_bt_max";			// サービス実行BT-MACアドレス

	private static final int BUFFER_MAX = 256;
	/**
	 * Each frame fits in 20 bytes: a first frame spends 4 bytes on its header, leaving 16 body
	 * bytes, and each later frame spends 1 byte on its sequence number, leaving 19, so the body of
	 * frame n ≥ 1 starts at offset 16 + 19*(n-1).
	 */
	private static final int SPP_FRAME0_LENGTH = 16;	// シーケンス番号0のときPDUのBODYに格納可能な最大バイト数
	private static final int SPP_FRAME1_LENGTH = 19;	// シーケンス番号1以降のときPDUのBODYに格納可能な最大バイト数
	/**
	 * recvBuffer is allocated to this size, and checkFrameFormat rejects any declared length or
	 * frame placement that would write past it.
	 */
	private static final int SPP_LENGTH_MAX    = 282;	// データ部サイズ最大値（0x011a）

	/**
	 * AD lengths count the type byte: 7 = type + roomType + 4-byte roomNo + rssiOffset, and 17 =
	 * type + a 16-byte UUID.
	 */
	private static final int SPP_ADV_LENGTH    = 7;		// SPPアドバタイズのAdvDataLength
	private static final int UUID128_ADV_LENGTH= 17;	// UUID128アドバタイズのAdvDataLength

	/**
	 * Milliseconds allowed in SCAN, measured by the timer from the startProc set in scanStart.
	 */
	private int        scanTimeout;				// スキャンタイムアウト

	// SPP状態遷移
	enum SppStatus {
		/**
		 * The timer task in setConWaitTimer chooses its timeout check from this state, so every
		 * transition that starts a new wait also resets startProc.
		 */
		DISC,			// 切断
		SCAN,			// SPP-SVスキャン開始
		WAIT_CONNECT,	// 接続待ち
		INIT_GATT,		// SV&Characteristic探索
		WAIT_UPDATE_CCCD,	// CCCD更新
		IDLE,			// 待機
		TX,				// 送信中
		RX,				// 受信中
		RX_END,			// 受信完了
		TX_END,			// 送信完了
		WAIT_TX,		// 送信待ち（デバイス側指定ガードタイム）
		WAIT_STOP,		// 切断待ち（サービス終了監視）
		WAIT_DISC		// 切断待ち（スキャンサービス維持監視）
	};

	// SPP GATT UUID
	static final UUID   MIWA_SPP_SV       = UUID.fromString("7a6c0001-3e9b-4c51-9b1e-5f3a0c2d4e01");
	static final UUID   MIWA_SPP_TX       = UUID.fromString("7a6c0002-3e9b-4c51-9b1e-5f3a0c2d4e01");
	static final UUID   MIWA_SPP_RX       = UUID.fromString("7a6c0003-3e9b-4c51-9b1e-5f3a0c2d4e01");
	/**
	 * The standard Client Characteristic Configuration descriptor; writing the enable-notification
	 * value to it on chTx lets the device's notifications reach onCharacteristicChanged.
	 */
	static final UUID   CCCD 			  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final int AES_KEY_LENGTH = 16;

	protected static final int DEF_RSSI_TH              = -100;     // 通信開始RSSI（デフォルト値）
	/**
	 * Period of the timer task in milliseconds, so every timeout here fires up to about 20 ms
	 * after its limit.
	 */
	private static final int CONN_TIMER_INTERVAL        = 20;		// 接続サービス・タイマ・インターバル

	protected static final int TX_MIN_INTERVAL_AUTH     = 0;        // 認証タイプ時の送信アイドル時間
	protected static final int TX_MIN_INTERVAL_RECV     = 60;       // 受信時の送信アイドル時間

	protected Date lastDataSend;        // データ送信最終時刻
	/**
	 * At 0, each frame after the first is sent from onCharacteristicWrite. Any other value makes
	 * the TX timer case send the next frame once this many milliseconds have passed since
	 * startProc and the previous write has completed.
	 */
	protected int txMinInterval;        // 最小送信間隔（0以外の時、パケット送信時にwriteコールバック待たない）

	/**
	 * Static, so the value is shared by every instance in the process; starting at epoch 0 means
	 * the first AUTH_INTERVAL check in onLeScan always passes.
	 */
	protected static Date lastAuthTime = new Date(0);	// 直前認証完了時間
	protected static long lastRoomNo = -1;				// 直前認証成功部屋番号

	// マニュアルコマンド
	public static class SppCmd {
		/**
		 * Sent as the 2-byte command word of a MAN frame by sendSppCmd and read back the same way
		 * in onRecvMan; KILL from the device ends the session.
		 */
		public final static short ACK 		= 0x0006;
		public final static short NAK 		= 0x0015;
		public final static short KILL 		= 0x0005;
		public final static short DATA_MAX	= (short)0xffff;
	}

	// NAKコード
	public static class NakCode {
		/**
		 * Sent as the extra byte after a NAK; with SEQUENCE, the following byte names the frame
		 * the peer wants resent.
		 */
		public final static byte STATUS  	= 0x01;
		public final static byte SEQUENCE 	= 0x02;
		public final static byte TIMEOUT 	= 0x03;
		public final static byte NO_KEYEX 	= 0x04;
		public final static byte DATA_SIZE 	= 0x05;
		public final static byte DATA_INVALID= 0x06;
	}

	// フレーム種類
	public static class PduType {
		/**
		 * Second header byte of a first frame; it decides whether onRecv hands the data over at
		 * once (MAN) or reassembles it.
		 */
		public final static byte MAN 		= 0x00;		// マニュアルコマンド
		public final static byte CRYPT	 	= 0x01;		// 鍵交換コマンド
		public final static byte RAW   		= 0x02;		// 平文データ
		public final static byte ENC   		= 0x03;		// 暗号化データ

		public final static byte UNKNOWN 	= (byte)0xff;
	}

	// 暗号コマンド種類
	public static class CryptCmd {
		/**
		 * First byte of a CRYPT body, telling which key-exchange message it is.
		 */
		public final static byte KEY_EX_REQ  	= 0x01;
		public final static byte KEY_EX_ANS  	= 0x02;
		public final static byte KEY_SAVE_NOTIFY= 0x03;
		public final static byte KEY_LOAD_REQ	= 0x04;
		public final static byte KEY_LOAD_ANS	= 0x05;
	}

	// マニュアルコマンドタイムアウト[ms]
	public static class Timeout {
		/**
		 * Limits in milliseconds, measured from startProc except WAIT_SEND, which the WAIT_TX case
		 * and sendData measure from lastDataSend.
		 */
		public static final int SCAN			= 10000;
		public static final int CONNECT			= 7000;
		public static final int INIT_GATT		= 2500;
		private static final int UPDATE_CCCD	= 2000;
		public static final int VERIFY_KEY_DATA	= 2000;
		public static final int AUTH_KEY_DATA	= 1500;
		public static final int DEFAULT      	= 200;
		public static final int SV_TIMEOUT   	= 4000;	// SVの待ちタイムアウト
		public static final int RX_CMD       	= 300;	// RX中のフレーム受信待ち
		private static final int WAIT_SEND		= 80;	// 送信間隔
	}

	// スキャン結果
	public static class ScanResult {
		public static final int NOT_DETECT = 0;			// スキャンされなかった
		public static final int UNMATCH_ROOM_NO = 1;	// 部屋番号が合致しない
		public static final int DETECTED = 2;			// スキャン成功
	}

	// アドバタイズ受信
	public static class MiwaSppAdv {
		/**
		 * roomType, roomNo and rssiOffset are filled by getAcceptADV from the
		 * manufacturer-specific AD structure; mac is added in onLeScan.
		 */
		public int 			roomType;
		public long 		roomNo;
		public byte 		rssiOffset;
		public String       mac;
	}

	// インスタンス変数
	private BluetoothManager btManager;
	private BluetoothAdapter btAdapter;
	private BluetoothGatt gatt;
	/**
	 * The device's notify characteristic, on which incoming frames arrive; chRx is the write
	 * characteristic that every outgoing frame and command is written to.
	 */
	private BluetoothGattCharacteristic chTx;
	private BluetoothGattCharacteristic chRx;
	private BluetoothGattDescriptor descCccd;

	/**
	 * The advertisement accepted for the current connection, stored by onLeScan before
	 * connectGatt.
	 */
	protected MiwaSppAdv advData;
	protected TempData tempData;

	protected SppStatus sppStatus;
	/**
	 * Start of the current wait; every timeout in the timer task is the elapsed time since this
	 * moment, so sends, receives and transitions renew it.
	 */
	protected Date startProc;
	/**
	 * Each setConWaitTimer call assigns a new Timer here; the WAIT_STOP case and onDestroy cancel
	 * it.
	 */
	private Timer conWaitTimer;
	/**
	 * Delay in milliseconds set by disconnect(int); the WAIT_DISC case compares it against
	 * startProc.
	 */
	private int waitDiscTimeout;

	/**
	 * Reassembly area for a multi-frame body; frame bodies are copied in at their sequence
	 * offsets.
	 */
	private byte[] recvBuffer;
	/**
	 * recvPduType and recvLength are taken from the first frame only while in IDLE or RX;
	 * recvSequence is the highest continuation frame accepted so far.
	 */
	private byte recvPduType;
	private int recvLength;
	private int recvSequence;
	/**
	 * The whole NPDU being sent (IV plus ciphertext for ENC); sequence numbers index 16- and
	 * 19-byte slices of it.
	 */
	private byte[] sendBuffer;
	private byte sendPduType;		// 送信PDUフォーマット
	/**
	 * Number of the next frame sendNextFrame will write, post-incremented there, so after a write
	 * callback it already points past the frame just written.
	 */
	private int sendSequence;
	/**
	 * True from a frame write until its onCharacteristicWrite, so the paced TX timer case does not
	 * issue a second write over a pending one.
	 */
	private boolean sending;
	/**
	 * How long TX_END waits for the device's ACK before the timer restarts the send from frame 0.
	 */
	private int sendTimeout;	// マニュアルコマンド種別で設定するACK受信タイムアウト
	protected int retry;

	/**
	 * encEnable allows ENC sends; it is cleared by any CRYPT send or key exchange request and set
	 * when onKeyExAns or onKeyLoadAns produces encKey.
	 */
	protected boolean encEnable;            // 暗号化可能フラグ
	protected byte[] encKey;                // 暗号化鍵
	protected AesKey aesKey;                // 鍵保存情報(ROOMエントリ用)

	protected Handler handler;
	protected ArrayList<BleLog> logList;

	/**
	 * MAC addresses onLeScan skips; scanning continues when a listed device is seen.
	 */
	protected String[] filterMac; 		// 接続除外MACアドレス配列

	/**
	 * Only sendSppCmd reads this; frames written by sendNextFrame always use
	 * write-without-response.
	 */
	protected boolean isWriteRes;		// Write with Response
	protected int scanResult;           // スキャン時の受信ステータス(0:未割込 1:部屋番号不一致 2:スキャン成功
	protected boolean received;

	//#################################
	//
	// 起動処理
	//
	//#################################

	@SuppressLint("TrulyRandom")
	@Override
	public void onCreate() {
		super.onCreate();
		try{
			// The Handler and Cipher created here are used later by showMessage and by every crypt
			// call; a failure is only logged, leaving later fields unset.
			handler = new Handler();
			aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			logList = new ArrayList<BleLog>();
			tempData = TempData.get(this);
			tempData.setLogList(logList);
			sppStatus = SppStatus.DISC;
			startProc = new Date();
			retry = 0;
			lastDataSend = new Date();
			txMinInterval = TX_MIN_INTERVAL_AUTH;
		} catch (Exception e) {
			addLog(Log.getStackTraceString(e));
		}
	}
	//#################################
	//
	// 終了処理
	//
	//#################################

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is only started and stopped.
		return null;
	}

	@Override
	public int onStartCommand(Intent it, int flags, int startId) {
		// NOT_STICKY: the system does not restart the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		addLog("onDestroy");
		// Resources are released in order: scan stopped, link disconnected, the disconnect hook
		// run, then the timer cancelled so no timeout fires afterwards.
		stopForeground(true);
		
		// リソース解放
		stopScan();
		disconnect();
		this.onSppDisconnected();	// set mnt event
		if(conWaitTimer != null) {
			try {
				conWaitTimer.cancel();		// タイマー停止
			} catch(Exception e) {}
		}
	}

	//#################################
	//
	// サービス起動
	//
	// 引数：
	//   scanTimeout…スキャン開始から接続までのタイムアウト
	//
	//#################################

	public boolean scanStart(int scanTimeout) {
		// Any state other than DISC means a session is already running, so the call leaves it
		// alone and reports success.
		if(sppStatus != SppStatus.DISC) {
			return true;
		}
		addLog("スキャン開始");
		this.scanTimeout = scanTimeout;
		scanResult = ScanResult.NOT_DETECT;
		// The scan timeout is measured from here by the SCAN case of the timer, which
		// setConWaitTimer starts after the scan has begun.
		startProc = new Date();
		this.setSppStatus(SppStatus.SCAN);
		// A null UUID filter reports every device; acceptance is decided afterwards in
		// getAcceptADV.
		if(!btAdapter.startLeScan(
				null,			// 全デバイス対象
				this			// コールバック
				)) {
			this.setSppStatus(SppStatus.DISC);
			addLog("初期化異常：停止しました");
			return false;
		}
		// コンフィグレーション
		setConWaitTimer();
		return true;
	}

	//#################################
	//
	//    タイマ設定（状態ごとのタイムアウト監視）
	//
	//#################################

	public void setConWaitTimer() {
		// The task starts at once and repeats every 20 ms on the Timer's own thread, separate from
		// the Bluetooth callback thread, checking elapsed time against the limit of the current
		// state.
		this.conWaitTimer = new Timer();
		this.conWaitTimer.schedule(new TimerTask(){
			public void run(){
				Date now = new Date();
				switch(sppStatus) {
				case SCAN:
					// SCAN ends with stopScan, which sets DISC, so discAndStop then takes its
					// stopSelf path.
					if(scanTimeout < (now.getTime() - startProc.getTime())){
						addLog("scan timeout");
						stopScan();
						discAndStop();
					}
					break;

				case WAIT_CONNECT:
					if(Timeout.CONNECT < (now.getTime() - startProc.getTime())){
						addLog("connect timeout");
						discAndStop();
					}
					break;

				case INIT_GATT:
					if(Timeout.INIT_GATT < (now.getTime() - startProc.getTime())){
						// Discovery is reissued up to RETRY_MAX times, each attempt getting a
						// fresh INIT_GATT window of 2500 ms.
						if(retry++ < RETRY_MAX) {
							addLog("DISCOVER RETRY:" + retry);
							startProc = new Date();
							gatt.discoverServices();
						} else {
							addLog("discover retry over");
							discAndStop();
						}

					}
					break;

				case WAIT_UPDATE_CCCD:
					if(Timeout.UPDATE_CCCD < (now.getTime() - startProc.getTime())){
						addLog("update cccd failed");
						discAndStop();
					}
					break;

				// DISC, IDLE and RX_END land here, so an idle link with no traffic for 4000 ms is
				// disconnected, and an RX_END whose ACK write never completes is too.
				default:
					if(Timeout.SV_TIMEOUT < (now.getTime() - startProc.getTime())){
						addLog("sv timeout");
						discAndStop();
					}
					break;

				case TX_END:
					// No ACK within sendTimeout: the whole buffer is resent from frame 0, up to
					// RETRY_MAX times.
					if(sendTimeout < (now.getTime() - startProc.getTime())){
						if(retry++ < RETRY_MAX) {
							addLog("TX RETRY:" + retry);
							startProc = new Date();
							sendSequence = 0;
							setSppStatus(SppStatus.TX);
							sendNextFrame();
						} else {
							addLog("ack timeout");
							discAndStop();
						}
					}
					break;

				case RX:
					// No frame within 300 ms while reassembling: a NAK with no code is sent and
					// the window restarts; after RETRY_MAX such NAKs the link is dropped.
					if (Timeout.RX_CMD < (now.getTime() - startProc.getTime())) {
						startProc = new Date();
						if(retry++ < RETRY_MAX) {
							addLog("RX timeout RETRY:" + retry);
							sendSppCmd(SppCmd.NAK, new byte[] {});	// NAK送信
						} else {
							addLog("rx retry over");
							discAndStop();
						}
					}
					break;

				case TX:
					// Only paced sending (txMinInterval not 0) acts here; with 0, TX has no timer
					// check and depends on write callbacks.
					if ((txMinInterval != TX_MIN_INTERVAL_AUTH) &&
							txMinInterval < (now.getTime() - startProc.getTime())) {
						// Checks that a frame remains: with sendSequence 2, frames 0 and 1 covered
						// 16+19 = 35 bytes, so a 40-byte buffer still needs frame 2 and a 35-byte
						// one does not.
						if (!sending && ((SPP_FRAME0_LENGTH + (SPP_FRAME1_LENGTH*(sendSequence-1))) < sendBuffer.length)) {
							sendNextFrame();
						}
					}
					break;

				case WAIT_DISC:
					// Deferred disconnect requested by disconnect(int): once the delay passes, the
					// link is dropped and the disconnect callback stops the service.
					if(waitDiscTimeout < (now.getTime() - startProc.getTime())){
						// サービスをリトライさせるために明示的に切断する
						addLog("wait disc timeout");
						disconnect();
					}
					break;

				case WAIT_TX:
					// The 80 ms gap after the last completed write is over, so the queued buffer
					// starts from frame 0.
					if(Timeout.WAIT_SEND < (now.getTime() - lastDataSend.getTime())) {
						sendSequence = 0;
						startProc = new Date();
						setSppStatus(SppStatus.TX);
						sendNextFrame();
					}
					break;

				case WAIT_STOP:
					// Fallback when no STATE_DISCONNECTED callback arrives within 4000 ms of
					// disconnect(): the timer stops itself and the service stops anyway.
					if(Timeout.SV_TIMEOUT < (now.getTime() - startProc.getTime())){
						addLog("disconnect timeout");
						conWaitTimer.cancel();
						stopSelf();
					}
					break;
				}
			}
		}, new Date(), CONN_TIMER_INTERVAL);
	}

	//#################################
	//
	//    スキャンストップ
	//
	//#################################

	public void stopScan() {
		// Only acts while scanning; setting DISC first lets discAndStop afterwards choose
		// stopSelf.
		if(sppStatus == SppStatus.SCAN) {
			this.setSppStatus(SppStatus.DISC);
			btAdapter.stopLeScan(this);
		}
	}

	//#################################
	//
	//    位置情報許可確認
	//
	// 戻り値：
	//    true...許可あり
	//    false...許可なし
	//
	//#################################

	public boolean checkPermission() {
		// Location permission is only checked from API 23; earlier versions always pass.
		if(ANDROID_M_API_LEVEL <= android.os.Build.VERSION.SDK_INT){
			int result = getPackageManager().checkPermission(
					Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName());
			if(result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	//#################################
	//
	// BT初期化
	//
	//#################################

	public boolean initBt() {
		// BluetoothManagerの参照を取得
		if(btManager == null) {
			// The manager and adapter are looked up once and cached, so later calls only recheck
			// the adapter's enabled state.
			btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if(btManager == null) {
				addLog("Unable to initialize BluetoothManager.");
				return false;
			}
		}
		// BluetoothAdapterを取得
		if(btAdapter == null) {
			btAdapter = btManager.getAdapter();
			if(btAdapter == null) {
				addLog("Unable to obtain a BluetoothAdapter.");
				return false;
			}
		}
		// 機能有効が確認
		if(!btAdapter.isEnabled()) {
			addLog("bluetooth adapter is off");
			return false;
		}
		// From API 23, scanning also requires the GPS or network location provider to be on; this
		// failure returns false without a log entry.
		if(ANDROID_M_API_LEVEL <= android.os.Build.VERSION.SDK_INT){
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
					!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				return false;
			}
		}
		return true;
	}

	//#################################
	//
	//    切断（引数指定時はタイマを使用して一定時間後に切断）
	//
	//#################################

	public void disconnect(){
		// WAIT_STOP arms the 4000 ms stop fallback in the timer before the link is torn down.
		startProc = new Date();
		setSppStatus(SppStatus.WAIT_STOP);
		if(gatt != null) {
			try {
				if(chTx != null) {
					// Notifications are turned off and chTx cleared, so the disconnect callback
					// skips that step; exceptions from the stack are ignored so the state change
					// still holds.
					gatt.setCharacteristicNotification(chTx, false);
					chTx = null;
				}
				gatt.disconnect();
			} catch(Exception e) {}
		}
	}

	/**
	 * Schedules disconnect() through the WAIT_DISC timer case waitTime milliseconds from now
	 * instead of dropping the link at once.
	 */
	public void disconnect(int waitTime){
		startProc = new Date();
		waitDiscTimeout = waitTime;
		setSppStatus(SppStatus.WAIT_DISC);
	}

	//#################################
	//
	//    適合MIWAアドバタイズ取得
	//
	// 引数：
	//   adv…アドバタイズ全体
	//
	// 戻り値：
	//   MiwaSppAdv…拡張アドバタイズ情報
	//   null…MIWA非適合
	//
	//#################################

	protected MiwaSppAdv getAcceptADV(byte[] adv, int recvRssi) {
		// Walks the AD structures of the scan record (a length byte, then a type byte and data); a
		// device is accepted only when both the service UUID list and the manufacturer data are
		// found.
		int advLen;			// ADV-DATA長
		int advIdx = 0;
		boolean isMiwa = false;
		MiwaSppAdv advData = null;
		while (advIdx < adv.length) {
			advLen = Utility.byteToInt(adv[advIdx++]);		// ADV-DATA長を取得
			// A zero length marks the end of significant data; a length byte at the very end has
			// no structure after it.
			if (advLen == 0 || advIdx >= adv.length) {
				break;
			}

			// 128bit UUIDのAdvertise
			if (adv[advIdx] == 0x07 && (advLen == UUID128_ADV_LENGTH) && ((advIdx+advLen) <= adv.length)) {
				// check service uuid
				advIdx++;
				// AD type 0x07 is the complete list of 128-bit service UUIDs, stored least
				// significant byte first, so the little-endian buffer makes getLong(8) the high
				// half of the UUID and getLong(0) the low half.
				ByteBuffer bb = ByteBuffer.allocate(16);		// 128bit=16byte
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.put(adv, advIdx, 16);
				UUID uuid = new UUID(bb.getLong(8), bb.getLong(0));
				if (uuid.equals(MIWA_SPP_SV)) {
					isMiwa = true;
				}
				advIdx += 16;
			// MIWAメーカ独自広告
			} else if (adv[advIdx] == (byte) 0xFF && (advLen == SPP_ADV_LENGTH) && ((advIdx+advLen) <= adv.length)) {
				advIdx++;
				advData = new MiwaSppAdv();
				advData.roomType = Utility.byteToInt(adv[advIdx++]);
				advData.roomNo   = Utility.byteToInt(adv, advIdx, 4);
				advIdx += 4;

				advData.rssiOffset = adv[advIdx++];
			} else {
				// Any other structure is skipped whole: for flags "02 01 06", advLen is 2 and the
				// index jumps past the type and the one data byte.
				advIdx += advLen;
			}
		}
		// Only a full match reports the RSSI on the maintenance broadcast; manufacturer data
		// without the service UUID is discarded.
		if (isMiwa && (advData != null)) {
			sendRssiBroadcast(recvRssi);
		} else {
			advData = null;
		}
		return advData;
	}

	//#################################
	//
	// GATTコールバック定義
	//
	//#################################

	private BluetoothGattCallback getBtGattCallback() {
		return new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newStatus) {
				super.onConnectionStateChange(gatt, status, newStatus);
				addLog(String.format("getBtGattCallback: status=%02x, newStatus=%02x", status, newStatus));
				try {
					// A connection is accepted only while WAIT_CONNECT is pending; a connect event
					// in any other state stops the service.
					if (newStatus == BluetoothGatt.STATE_CONNECTED) {
						// 接続完了
						addLog("");
						tempData.setConnCount(tempData.getConnCount()+1);
						if(sppStatus == SppStatus.WAIT_CONNECT ) {
							retry = 0;
							startProc = new Date();
							MiwaSppService.this.gatt = gatt;
							// INIT_GATT starts the 2500 ms discovery window with retry reset, and
							// the timer reissues discovery if onServicesDiscovered does not
							// advance the state.
							setSppStatus(SppStatus.INIT_GATT);
							// SV&C検索開始
							addLog("Discover SV");
							sendMntBroadcast(NotifyType.CONNECTED, 0);	// メンテ電：接続
							gatt.discoverServices();
						} else {
							stopSelf();
						}
					} else if (newStatus == BluetoothGatt.STATE_DISCONNECTED) {
						// 切断
						addLog("");
						// Disconnect always ends the service: the GATT object is closed and
						// cleared so no later call writes through it.
						setSppStatus(SppStatus.DISC);
						if(chTx != null) {
							gatt.setCharacteristicNotification(chTx, false);
						}
						gatt.close();
						MiwaSppService.this.gatt = null;
						stopSelf();
					}
				} catch(Exception e) {
					addLog(Log.getStackTraceString(e));
				}
			}

			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				if(status == BluetoothGatt.GATT_SUCCESS) {
					// The service must expose both characteristics; otherwise the cached GATT
					// database is refreshed so a later connection rediscovers it, and this link is
					// dropped.
					BluetoothGattService service = gatt.getService(MIWA_SPP_SV);
					if(service != null) {
						addLog("サービス検索完了");
						// Tx（受信用Notify）抽出
						chTx = service.getCharacteristic(MIWA_SPP_TX);
						// Rx（送信用Write）抽出
						chRx = service.getCharacteristic(MIWA_SPP_RX);
						if((chTx == null) || (chRx == null)) {
							addLog("TX-RX Characteristics無し");
							refreshDeviceCache(gatt);
							discAndStop();
						} else {
							initSpp();	// SPP GATT の各種 CX Descriptor を検索
						}
					} else {
						addLog("MIWAサービスなし");
						refreshDeviceCache(gatt);
						discAndStop();
					}
				} else {
					// A failed discovery is only logged; the INIT_GATT timer case retries it.
					addLog("discover失敗");
				}
			}

			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
											  int status) {
				// Every completed write, frame or command, renews lastDataSend, which the 80 ms
				// send gap in sendData and WAIT_TX is measured from.
				lastDataSend = new Date();
				switch (sppStatus) {
					case TX:
						if(status != BluetoothGatt.GATT_SUCCESS) {
							addLog("データ送信失敗：RETRY");
							// Stepping back one makes the next sendNextFrame repeat the frame that
							// failed; for a failed frame 0 the index below becomes -3, so frame 0
							// is resent.
							sendSequence--;			// 同じシーケンスを再送
						}
						// Offset of the frame after the one just written: for a 40-byte buffer, 16
						// and 35 lead to frames 1 and 2, and 54 means all frames are out, so the
						// state moves to TX_END to await the ACK.
						int index = SPP_FRAME0_LENGTH+(SPP_FRAME1_LENGTH*(sendSequence-1));
						if(index < (sendBuffer.length)) {
							startProc = new Date();
							sending = false;
							if (txMinInterval == TX_MIN_INTERVAL_AUTH) {	// 送信アイドル時間指定が無い場合
								sendNextFrame(); // 次のシーケンス送信
							}
						} else {
							// 送信完了
							sending = false;
							startProc = new Date();
							setSppStatus(SppStatus.TX_END);
						}
						break;

					case RX_END:
						// RX_END is reached only after onRecv wrote an ACK, so the reassembled
						// data is delivered once that ACK write completes.
						if(status == BluetoothGatt.GATT_SUCCESS) {
							startProc = new Date();
							setSppStatus(SppStatus.IDLE);
							switch(recvPduType) {
								case PduType.ENC:
									// An ENC body is a 16-byte IV followed by at least one 16-byte
									// cipher block: 48 bytes give a 16-byte IV and 32 bytes of
									// ciphertext, and the plaintext is delivered as RAW.
									if((0 <= recvLength - 32) && ((recvLength % 16) == 0)) {
										byte[] iv = new byte[16];
										byte[] recvData = new byte[recvLength - 16];
										System.arraycopy(recvBuffer, 0, iv, 0, iv.length);
										System.arraycopy(recvBuffer, iv.length, recvData, 0, recvData.length);
										addLog(String.format("", Utility.byteToHex(recvBuffer, 0, recvLength)));
										byte[] rawData = MiwaSppService.this.crypt(false, encKey, iv, recvData);
										if(rawData != null) {
											onRecvComplete(PduType.RAW, rawData, rawData.length);
										} else {
											addLog("暗号文:復号化失敗");
										}
									} else {
										addLog("暗号文:受信データ異常");
									}
									break;
								default:
									onRecvComplete(recvPduType, recvBuffer, recvLength);	// SPP-NPDU
									break;
							}
						} else {
							// A failed ACK write leaves the state at RX_END, where the default
							// timer case later drops the link.
							addLog("");
						}
						break;
				}
			}

			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
				addLog("notify:" + Utility.byteToHex(characteristic.getValue()));
				MiwaSppService.this.onRecv(characteristic.getValue());
			}

			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
			{
				// Only the CCCD write started by updateCccd is handled; success makes the link
				// IDLE and runs onSppConnected, failure refreshes the cache and rewrites up to
				// RETRY_MAX times.
				if(sppStatus == SppStatus.WAIT_UPDATE_CCCD) {
					if(status == BluetoothGatt.GATT_SUCCESS) {
						setSppStatus(SppStatus.IDLE);
						onSppConnected();
					} else {
						if(retry++ < RETRY_MAX) {
							refreshDeviceCache(gatt);
							updateCccd();		// CCCD更新リトライ
						} else {
							addLog("update cccd retry over");
							discAndStop();
						}
					}
				}
			}
		};
	}

	/**
	 * Empty hooks for connected, disconnected and send-acknowledged events; they are protected and
	 * can be overridden.
	 */
	protected void onSppConnected() { }
	protected void onSppDisconnected() { }
	protected void onSppTxEnd() { }

	//##############################
	//
	// SPP GATT CX DESCRIPORTの検索開始
	//
	//##############################

	private void initSpp(){
		// Buffers are allocated per connection; sendData later replaces sendBuffer with the array
		// to send.
		recvBuffer = new byte[SPP_LENGTH_MAX];
		sendBuffer = new byte[BUFFER_MAX];

		descCccd = chTx.getDescriptor(CCCD);

		// SPP-Rx: 適切な WriteType 設定確認
		isWriteRes = false;

		// Without the CCCD, notifications cannot be enabled, so the cache is refreshed and
		// discovery rerun, sharing the retry limit with the INIT_GATT timer.
		if(descCccd != null) {
			retry = 0;
			startProc = new Date();
			updateCccd();
		} else {
			if(retry++ < RETRY_MAX) {
				if(refreshDeviceCache(gatt)) {
					gatt.discoverServices();
				} else {
					addLog("gatt refresh error");
					discAndStop();
				}
			} else {
				addLog("discover retry over");
				discAndStop();
			}
		}
	}

	//#################################
	//
	// GATTデータベース更新（非公開APIをリフレクションで呼ぶ）
	//
	//#################################

	private boolean refreshDeviceCache(BluetoothGatt gatt){
		// Calls BluetoothGatt's non-public refresh method by reflection; a missing method or any
		// failure makes this return false.
		try {
			Method refresh = gatt.getClass().getMethod("refresh");
			if(refresh != null) {
				boolean success = (Boolean) refresh.invoke(gatt);
				addLog("refresh GATT DB:" + success);				
				return success;
			}
		}
		catch(Exception e) {
			Log.e(TAG, "An exception occured while refreshing device");
		}
		return false;
	}

	//#################################
	//
	// CCCD更新（ここからステータスWAIT_UPDATE_CCCDに移行、コールバックonDescriptorWriteで最終IDLE）
	//
	//#################################

	public void updateCccd() {
		// Enables notification delivery locally, then writes the enable value to the device's
		// CCCD; onDescriptorWrite finishes the step and the WAIT_UPDATE_CCCD timer bounds it to
		// 2000 ms.
		addLog("updateCccd");
		gatt.setCharacteristicNotification(chTx, true);
		setSppStatus(SppStatus.WAIT_UPDATE_CCCD);
		descCccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descCccd);
	}

	//#################################
	//
	// SPP状態設定
	//
	//#################################

	public SppStatus getSppStatus() {
		return sppStatus;
	}

	public void setSppStatus(SppStatus sppStatus) {
		// Logs and assigns only on a real change, so repeated calls with the same state leave no
		// log entry.
		if(this.sppStatus != sppStatus){
			addLog("STATUS:" + this.sppStatus + "" + sppStatus);
			this.sppStatus = sppStatus;
		}
	}

	//#################################
	//
	//    受信処理
	//
	// SPP-NPCI:
	//   1byte  ... Frame Sequence     (0:先頭 1-:分割データ2番目以降)
	//   1byte  ... PDU Type           (0:MAN 1:CRYPT 2:RAW 3:ENC)
	//   2byte  ... Length             (0x0001-0x011a: octets settled in optional user data)
	//
	// SPP-NPDU:
	//   Nバイト... Prams/Response     (IDLEステータス)
	//   Nバイト... BODY/HEADER(開始)  (RXステータス)
	//   Nバイト... BODY(途中)         (RXステータス)
	//   Nバイト... BODY(終了)         (RXステータス)
	//
	//#################################

	public void onRecv(byte[] arrival) { 
		// A malformed frame ends the session; checkFrameFormat has already sent a DATA_SIZE NAK
		// where one applies.
		if(!checkFrameFormat(arrival)) {
			discAndStop();
			return;
		}
		int arrivalIdx = 0;
		int recvSeq = arrival[arrivalIdx++];			// ① フレーム順序番号を取得

		int offset = 0;									// 以下、データペイロードのみ保存
		// Only a first frame carries a PDU type and total length; a continuation frame's body goes
		// to offset 16 + 19*(seq-1), so seq 1 lands at 16 and seq 2 at 35.
		if(recvSeq == 0) {
			byte pduType = arrival[arrivalIdx++];		// ② PDU種類を取得
			int recvLength = Utility.byteToInt(arrival, arrivalIdx, 2);	// ③ SPP-NPDU長を取得
			arrivalIdx += 2;
			if(pduType == PduType.MAN) {
				// A MAN frame is complete in one frame, and checkFrameFormat ensured it holds
				// recvLength bytes, so it is handed over in every state without touching
				// recvBuffer.
				byte[] man=new byte[recvLength];
				System.arraycopy(arrival, arrivalIdx, man, 0, man.length);	// ⑥-1 マニュアルPDU保存
				onRecvComplete(PduType.MAN, man, man.length);
				return;
			} else {
				// The type and length of a new body are latched only when a receive can start; in
				// other states the previous values stay.
				if(sppStatus == SppStatus.IDLE || sppStatus == SppStatus.RX) {	// 受信開始のシーケンス②,③必須
					recvPduType = pduType;
					this.recvLength = recvLength;
				}
			}
		} else {
			offset = SPP_FRAME0_LENGTH + (SPP_FRAME1_LENGTH*(recvSeq-1));	// ④ データペイロード保存オフセットを決定
		}
		switch(sppStatus) {
			// Data arriving while this side is sending is refused with a NAK and the state drops
			// to IDLE, abandoning the send.
			case TX_END:
				addLog("DATA on TX_END");
				setSppStatus(SppStatus.IDLE);
				sendSppCmd(SppCmd.NAK, new byte[] {});
				break;
			case TX:
				addLog("DATA on TX");
				setSppStatus(SppStatus.IDLE);
				sendSppCmd(SppCmd.NAK, new byte[] {});
				break;

			case IDLE:	// Tx-Envelope
				// The body is copied before the sequence check, so a continuation frame arriving
				// in IDLE still writes to recvBuffer before it is NAKed.
				int bodyLength = arrival.length-arrivalIdx;
				System.arraycopy(arrival,  arrivalIdx, recvBuffer, offset, bodyLength);
				if(recvSeq != 0) {
					addLog("invalid sequence");
					sendSppCmd(SppCmd.NAK, new byte[]{});
					break;
				}
				// A body that fits in the first frame (up to 16 bytes) completes at once: RX_END,
				// then the ACK, whose write callback delivers the data.
				if(recvLength <= bodyLength){
					startProc = new Date();
					setSppStatus(SppStatus.RX_END);
					sendSppCmd(SppCmd.ACK, null);
				} else {
					// Longer bodies switch to RX with recvSequence 0, expecting frame 1 next
					// within the 300 ms RX window.
					recvSequence = 0;
					retry = 0;
					startProc = new Date();
					setSppStatus(SppStatus.RX);	// RX準備
				}
				break;

			case WAIT_TX:
				addLog("DATA on WAIT_TX");
				setSppStatus(SppStatus.IDLE);
				sendSppCmd(SppCmd.NAK, new byte[] {});
				break;

			case RX:
				bodyLength = arrival.length-arrivalIdx;
				System.arraycopy(arrival,  arrivalIdx, recvBuffer, offset, bodyLength);
				// A repeated or older frame is ignored without renewing the timeout, though its
				// bytes were already copied to the same offset.
				if(recvSeq <= recvSequence) {
					Log.d(TAG, "same seq RX");
					break;
				}
				// A gap in numbering is NAKed with no code and the timeout renewed; recvSequence
				// stays put, so only the missing next frame advances reception.
				if((recvSequence + 1) < recvSeq) {
					addLog("RX seq error");
					startProc = new Date();	// タイムアウト延長
					sendSppCmd(SppCmd.NAK, new byte[] {});
					break;
				}
				// Completion is judged from the end of this frame: for recvLength 40, frame 1 ends
				// at 35 and frame 2 at 40, which ends reception and triggers the ACK.
				if(recvLength <= (offset + bodyLength)){
					recvSequence = recvSeq;
					startProc = new Date();
					setSppStatus(SppStatus.RX_END);
					sendSppCmd(SppCmd.ACK, null);
				} else {
					// 正常時
					startProc = new Date();	// タイムアウト延長
					recvSequence = recvSeq;	// 分割RX正常時のみ更新
				}
				break;
		}
	}

	//#################################
	//
	//    受信開始フォーマットチェック
	//
	//#################################

	private boolean checkFrameFormat(byte[] data) {
		int idx = 0;
		if(data == null || data.length<1) {
			return false;
		}
		int seqNo = data[idx++];
		// The sequence byte is read as a signed Java byte, so values 0x80 and above come out
		// negative and are rejected.
		if(seqNo < 0) {
			addLog("invalid frame");
			return false;
		}
		if(seqNo == 0) {
			if(data.length < 4){
				addLog("invalid frame");
				return false;
			}
		}
		// Every frame needs its sequence byte plus at least one more byte; a first frame was
		// already held to its 4-byte header.
		if(data.length < 2){
			addLog("invalid frame");
			return false;
		}
		if(seqNo == 0){
			byte pdutype = data[idx++];
			int recvLength = Utility.byteToInt(data, idx, 2);
			idx += 2;
			// The declared length is capped at the size of recvBuffer; the peer is told DATA_SIZE
			// before this returns false.
			if(SPP_LENGTH_MAX < recvLength){
				addLog("data too large");
				sendSppCmd(SppCmd.NAK, new byte[] {NakCode.DATA_SIZE});
				return false;
			}
			// An ENC body shorter than 32 bytes cannot hold a 16-byte IV plus one cipher block.
			if(pdutype == PduType.ENC) {
				if(recvLength < 32) {
					addLog("enc data too short");
					sendSppCmd(SppCmd.NAK, new byte[] {NakCode.DATA_SIZE});
					return false;
				}
			}
			if(recvLength == 0) {
				addLog("data too short");
				sendSppCmd(SppCmd.NAK, new byte[] {NakCode.DATA_SIZE});
				return false;
			}
			switch(pdutype) {
				case PduType.MAN:
					// A MAN frame must carry its whole declared length, since onRecv copies
					// recvLength bytes from it at once.
					if((data.length - idx) < recvLength) {
						addLog("frame length error");
						return false;
					}
					break;
				default:
					// The body of any other first frame is copied to offset 0 of recvBuffer, so it
					// alone must fit in 282 bytes.
					if(SPP_LENGTH_MAX < (data.length - idx)) {
						addLog("recv buffer over");
						sendSppCmd(SppCmd.NAK, new byte[] {NakCode.DATA_SIZE});
						return false;
					}
					break;
			}
		} else {
			// A continuation frame must end within recvBuffer: seq 14 starts at 16 + 19*13 = 263,
			// so more than 19 body bytes would pass 282.
			int offset = SPP_FRAME0_LENGTH + (SPP_FRAME1_LENGTH*(seqNo-1));
			int delta = data.length-idx;
			if(SPP_LENGTH_MAX < (offset + delta)) {
				addLog("recv buffer over");
				sendSppCmd(SppCmd.NAK, new byte[] {NakCode.DATA_SIZE});
				return false;
			}
		}
		return true;
	}

	//#################################
	//
	// 受信完了ハンドラ
	//
	// 引数：
	//   type      ... PDU TYPE(0:MAN 1:CRYPT 2:RAW)
	//   recvData  ... 直前の転送分
	//   recvLength... 直前転送分の長さ
	//
	//#################################
	
	protected void onRecvComplete(byte type, byte[] recvData, int recvLength){
		// Logs recvBuffer up to the field recvLength rather than the arguments, so MAN frames and
		// decrypted ENC data are not what appears here.
		addLog("recv end:" + Utility.byteToHex(recvBuffer, 0, this.recvLength));
	}
	
	//#################################
	//
	// マニュアルコマンド受信ハンドラ
	//
	// 引数：
	//   受信データ＋長さ
	//
	//#################################

	protected void onRecvMan(byte[] recvData, int recvLength){
		// KILL from the device counts an end of transmission and drops the link in any state.
		if(Utility.byteToInt(recvData, 0, 2) == SppCmd.KILL) {
			addLog("");
			tempData.setEotCount(tempData.getEotCount()+1);
			discAndStop();
		} else {
			switch(sppStatus) {
			case TX_END:
				// In TX_END, an ACK completes the send, returning to IDLE and running onSppTxEnd.
				switch(Utility.byteToInt(recvData, 0, 2)) {
				case SppCmd.ACK:
					startProc = new Date();
					setSppStatus(SppStatus.IDLE);
					onSppTxEnd();
					break;
				case SppCmd.NAK:
					// NAK - 3byte目以降がEXTRA
					tempData.setNakCount(tempData.getNakCount()+1);
					addLog("");
					// Only a NAK with code SEQUENCE and a frame number can be answered; any other
					// NAK ends the session.
					if((recvData.length >= 4) && recvData[2] == NakCode.SEQUENCE){
						byte extra = recvData[3];
						// The requested frame must exist: for a 40-byte buffer getMaxSendIndex is
						// 2, so a request for 3 is answered with DATA_SIZE and the link is
						// dropped.
						if(getMaxSendIndex() < extra){
							sendSppCmd(SppCmd.NAK, new byte[] {NakCode.DATA_SIZE});	// 要求SEQUENCEが上限を超えている→データ異常
							discAndStop();
						} else {
							// Sending resumes from the requested frame and runs to the end of the
							// buffer, then TX_END awaits the ACK again.
							sendSequence = recvData[3];
							addLog("sendSequence->:" + sendSequence);
							startProc = new Date();
							setSppStatus(SppStatus.TX);
							sendNextFrame();
						}
					} else {
						discAndStop();
					}
					break;
				}
				break;
			case TX:
				// While still sending, a SEQUENCE NAK only moves sendSequence, so the next frame
				// issued from the write callback or timer comes from the requested position.
				switch(Utility.byteToInt(recvData, 0, 2)) {
					case SppCmd.NAK:
						// NAK - 3byte目以降がEXTRA
						tempData.setNakCount(tempData.getNakCount()+1);
						addLog("");
						if((recvData.length >= 4) && recvData[2] == NakCode.SEQUENCE){
							byte extra = recvData[3];
							if(getMaxSendIndex() < extra){
								sendSppCmd(SppCmd.NAK, new byte[]{NakCode.DATA_SIZE});	// 要求SEQUENCEが上限を超えている→データ異常
								discAndStop();
							} else {
								sendSequence = recvData[3];
								addLog("sendSequence->:" + sendSequence);
							}
						} else {
							discAndStop();
						}
						break;
				}
				break;
			}

		}
	}

	//#################################
	//
	//    マニュアルコマンド送信（WRITE）
	//
	//#################################

	public void sendSppCmd(short cmd, byte[] data){
		// A command frame is a first frame of type MAN: seq 0, type, a big-endian length of 2 plus
		// the extra bytes, then the big-endian command word, so an ACK with null data is 00 00 00
		// 02 00 06.
		int dataLen = data != null ? data.length : 0;
		ByteBuffer bb = ByteBuffer.allocate(6 + dataLen);
		bb.put((byte)0x00);
		bb.put(PduType.MAN);
		bb.putShort((short)(2 + dataLen));
		bb.putShort(cmd);
		if(data != null) {
			bb.put(data);
		}
		chRx.setValue(bb.array());
		// The write type follows isWriteRes, which initSpp sets false, so commands are written
		// without response here.
		if(isWriteRes) {
			addLog("writeRes(CMD):" + Utility.byteToHex(bb.array()));
			chRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		} else {
			addLog("write(CMD):" + Utility.byteToHex(bb.array()));
			chRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
		// Requires an open gatt and a discovered chRx.
		gatt.writeCharacteristic(chRx);
	}

	//#################################
	//
	//    送信処理
	//
	// 送信手順：①PDUを先頭16バイト、以降19バイトのframeに分割
	//         ②分割フレームを順に送信
	//
	// 引数：
	//   sendData: SPP-NPDU
	//   pduType : [CRYPT,RAW,ENC]
	//   sendTimeout: 要求ACKタイムアウト
	//
	//#################################

	public void sendData(byte[] sendData, byte pduType, int sendTimeout) {
		addLog(String.format("", Utility.byteToHex(sendData)));
		// Only an IDLE link can start a send; other calls are dropped without notice.
		if(sppStatus != SppStatus.IDLE) {
			return;
		}
		// Key-exchange messages go in plain CRYPT frames and also disable encryption until a new
		// key is established.
		if(pduType == PduType.CRYPT) {
			sendPduType = PduType.CRYPT;
			sendBuffer = sendData;
			encEnable = false;
		} else if(pduType == PduType.ENC) {
			// ENC with no established key ends the session instead of sending.
			if(!encEnable) {
				addLog("");
				this.discAndStop();
				return;
			}
			sendPduType = PduType.ENC;
			// A fresh random IV is prefixed to the ciphertext; with PKCS5 padding, 20 plaintext
			// bytes become 32 ciphertext bytes, so the payload is 48 bytes.
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			byte[] sendEnc = crypt(true, encKey, iv, sendData); 
			byte[] payLoad = new byte[iv.length + sendEnc.length];
			System.arraycopy(iv, 0, payLoad, 0, iv.length);
			System.arraycopy(sendEnc, 0, payLoad, iv.length, sendEnc.length);
			sendBuffer = payLoad;		
		} else {
			sendPduType = PduType.RAW;
			sendBuffer = sendData;
		}
		retry = 0;
		sendSequence = 0;
		this.sendTimeout = sendTimeout;
		Date now = new Date();
		// Writes must be at least 80 ms apart: within that gap the send is parked in WAIT_TX, and
		// the timer starts it once the gap has passed.
		if(Timeout.WAIT_SEND < (now.getTime() - lastDataSend.getTime())) {
			startProc = now;
			setSppStatus(SppStatus.TX);
			sendNextFrame();
		} else {
			startProc = now;
			setSppStatus(SppStatus.WAIT_TX);
		}
	}

	private int getMaxSendIndex() {
		// Highest frame number for the buffer: 16 bytes give 0, 17 give (1+18)/19 = 1, 35 give 1
		// and 36 give 2.
		if(sendBuffer.length <= SPP_FRAME0_LENGTH) {
			return 0;
		} else {
			return (sendBuffer.length-SPP_FRAME0_LENGTH + SPP_FRAME1_LENGTH - 1) / SPP_FRAME1_LENGTH;
		}
	}

	private void sendNextFrame(){
		// Without a connection the call does nothing, and sendSequence is not advanced.
		if(gatt == null){
			return;
		}
		try {
			byte[] buffer = sendBuffer;
			// The post-increment leaves sendSequence pointing at the following frame, which
			// onCharacteristicWrite and the TX timer both use to test for remaining data.
			int seq = sendSequence++;
			if(seq == 0) {
				// 規定値と送信バッファ容量の小さいほう
				int dataSize = buffer.length;
				if(SPP_FRAME0_LENGTH<dataSize) {
					dataSize = SPP_FRAME0_LENGTH;
				}
				int sendIdx = 0;
				// The first frame is a 4-byte header plus up to 16 body bytes, and each later
				// frame a 1-byte sequence plus up to 19, so every write fits the 20-byte payload
				// of the default ATT MTU of 23.
				byte[] sendBuf = new byte[4+dataSize];
				sendBuf[sendIdx++] = 0;
				sendBuf[sendIdx++] = sendPduType;
				// The length field carries the full buffer size, not this frame's share, so the
				// receiver knows when reassembly is complete.
				Utility.setIntToByte(sendBuf, sendIdx, buffer.length, 2);
				sendIdx += 2;
				System.arraycopy(buffer,  0,  sendBuf, sendIdx, dataSize);
				addLog("write:" + seq + ":" + Utility.byteToHex(sendBuf));
				// sending stays true until onCharacteristicWrite clears it.
				sending = true;
				chRx.setValue(sendBuf);
				chRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				gatt.writeCharacteristic(chRx);
			} else {
				// Continuation frames take the remaining bytes from their offset, capped at 19, so
				// the last frame may be shorter.
				int offset = SPP_FRAME0_LENGTH + (SPP_FRAME1_LENGTH*(seq-1));
				int dataSize = buffer.length-offset;
				if(SPP_FRAME1_LENGTH<dataSize) {
					dataSize = SPP_FRAME1_LENGTH;
				}
				int sendIdx = 0;
				byte[] sendBuf = new byte[1+dataSize];
				sendBuf[sendIdx++] = (byte)seq;				
				System.arraycopy(buffer,  offset,  sendBuf, sendIdx, dataSize);
				addLog("write:" + seq + ":" + Utility.byteToHex(sendBuf));
				sending = true;
				chRx.setValue(sendBuf);
				chRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				gatt.writeCharacteristic(chRx);
			}
		} catch (Exception e) {
			addLog(Log.getStackTraceString(e));
		}
	}

	//#################################
	//
	//    鍵交換要求送信
	//
	//#################################

	protected UEccUtility uecc = new UEccUtility();
	/**
	 * The private key is kept only between sendKeyExReq and onKeyExAns, which combines it with the
	 * device's public key.
	 */
	private byte[] ecdhPriKey;
	private final SecureRandom random = new SecureRandom();

	public boolean sendKeyExReq() {
		// Public keys are exchanged as 40 bytes in both directions; the request body is KEY_EX_REQ
		// followed by them, 41 bytes in all.
		byte[] pubKey = new byte[40];
		ecdhPriKey = new byte[UEccUtility.UECC_BYTES];
		encEnable = false;
		if(! uecc.makeKey(pubKey, ecdhPriKey)) {
			addLog("make key NG");
			return false;
		}
		ByteBuffer bb = ByteBuffer.allocate(1+pubKey.length);
		bb.put(CryptCmd.KEY_EX_REQ);
		bb.put(pubKey);
		addLog("送信:鍵交換要求");
		// This returns true once the request is handed to sendData, even if sendData dropped it
		// because the link was not IDLE.
		sendData(bb.array(), PduType.CRYPT, Timeout.DEFAULT);
		return true;
	}

	//#################################
	//
	//    鍵交換応答受信
	//
	//#################################

	public boolean onKeyExAns(byte[] sppBody, int recvLength) {
		addLog("");
		// The answer must hold the command byte plus a 40-byte public key; the wrapped buffer
		// skips the command byte before reading the key.
		if((1+40) <= recvLength) {
			byte[] recvPubKey = new byte[40];
			byte[] secret = new byte[UEccUtility.UECC_BYTES];
			ByteBuffer bb = ByteBuffer.wrap(sppBody, 0, 1 + recvPubKey.length);
			bb.get();
			bb.get(recvPubKey);
			if(uecc.sharedSecret(recvPubKey, ecdhPriKey, secret)) {
				addLog("ecdh secret generated");
				encKey = new byte[AES_KEY_LENGTH];
				// Only the first 16 bytes of the shared secret become the AES-128 key.
				System.arraycopy(secret, 0, encKey, 0, encKey.length);
				encEnable = true;
				return true;
			} else {
				addLog("ecdh failed!");
				encEnable = false;
				return false;
			}
		} else {
			addLog("invalid format");
			return false;
		}
	}

	//#################################
	//
	//    鍵保存通知送信
	//
	//#################################

	public void sendKeySave(Date co) {
		// The key record is tied to the connected device's MAC and kept in aesKey, where
		// onKeyLoadAns later checks against it; nothing is written to the database here.
		String mac = this.getDeviceMac();
		aesKey = new AesKey();
		aesKey.setMac(mac);
		aesKey.setKey(encKey);
		aesKey.setCo(co);			
		ByteBuffer bb = ByteBuffer.allocate(5);
		bb.put(CryptCmd.KEY_SAVE_NOTIFY);
		// The serial is aesKey's creation time in whole seconds, sent as 4 big-endian bytes, so
		// only the low 32 bits survive.
		long sn = aesKey.getCreated().getTime()/1000;
		byte[] saveSn = new byte[] { (byte)(sn>>24), (byte)(sn>>16), (byte)(sn>>8), (byte)sn };
		bb.put(saveSn);
		addLog("送信:鍵セーブ通知");
		sendData(bb.array(), PduType.CRYPT, Timeout.DEFAULT);
	}

	//#################################
	//
	//    認証鍵問い合わせ送信
	//
	//#################################

	public void sendKeyLoadReq(Date co) {
		ByteBuffer bb = ByteBuffer.allocate(5);
		bb.put(CryptCmd.KEY_LOAD_REQ);
		// Same 5-byte layout as the save notice: the command byte, then co in seconds as 4
		// big-endian bytes.
		long key = (co.getTime()/1000);
		byte[] sendSn = new byte[] { (byte)(key>>24), (byte)(key>>16), (byte)(key>>8), (byte)key };
		bb.put(sendSn);
		addLog("送信:鍵ロード要求");
		sendData(bb.array(), PduType.CRYPT, Timeout.DEFAULT);
	}

	//#################################
	//
	//    認証鍵問い合わせ受信処理
	//
	//#################################

	public boolean onKeyLoadAns(byte[] sppBody, int recvLength) {
		boolean ret = true;
		// The answer is the command byte, a result byte, a 4-byte serial and a checksum of the
		// key; result 0 is the only success.
		if(9 <= recvLength) {
			addLog("受信:鍵ロード応答:" + sppBody[1]);
			int idx = 1;
			byte res = sppBody[idx++];
			if(res == 0x00) {
				// The device must echo the serial of the key held in aesKey, so aesKey must have
				// been set by sendKeySave or by the caller beforehand.
				long sn = aesKey.getCreated().getTime()/1000;
				long recvSn = Utility.byteToInt(sppBody, idx);
				idx += 4;
				addLog(String.format(Locale.US, "s/n store:%d-recv:%d", sn, recvSn));
				if(recvSn != sn) {
					ret = false;
				}
				byte[] key = aesKey.getKey();
				int sum = 0;
				// The checksum is the sum of the key bytes read as unsigned, so 16 bytes of 0xFF
				// sum to 4080.
				for(byte b : key) {
					sum += Utility.byteToInt(b);
				}
				int recvSum = Utility.byteToInt(sppBody, idx);
				addLog(String.format(Locale.US, "sum store:%d-recv:%d", sum, recvSum));
				if(sum != recvSum){
					ret = false;
				}
				// The stored key becomes the session key only when both serial and checksum match.
				if(ret) {
					encEnable = true;
					encKey = aesKey.getKey();
				} else {
					addLog("");
				}
			} else {
				ret = false;
			}
		} else {
			ret = false;
			addLog("invalid format");
		}
		return ret;
	}

	//#################################
	//
	//    永続化ライブラリ：保存処理
	//
	//#################################
	
	protected void saveAesKey(AesKey aesKey) {
		Alv2KeyDb aesKeyDb = new Alv2KeyDb(this);		
		try{
			SQLiteDatabase db = aesKeyDb.getWritableDatabase();
			// Upsert keyed by MAC: an existing record is updated and a new one inserted; the
			// helper is closed even when this throws.
			AesKey registered = AesKey.find(db, aesKey.getMac());
			if(registered != null) {
				aesKey.update(db);
			} else {
				aesKey.insert(db);
			}
			addLog("SAVE:" + aesKey.getMac());
		} finally {
			aesKeyDb.close(); 
		}
	}
	
	//#################################
	//
	//    永続化ライブラリ：ロード処理
	//
	//#################################
	
	protected AesKey loadAesKey(String mac) {
		// Returns whatever AesKey.find yields for the MAC; the helper is closed before the caller
		// sees the result.
		Alv2KeyDb aesKeyDb = new Alv2KeyDb(this);
		try{
			SQLiteDatabase db = aesKeyDb.getReadableDatabase();
			return AesKey.find(db, mac);
		} finally {
			aesKeyDb.close();
		}
	}
	
	//#################################
	//
	//    暗号化・復号化
	//
	//#################################

	private Cipher aes;

	@SuppressLint("TrulyRandom")
	public byte[] crypt(boolean encrypt, byte[] secret, byte[] iv, byte[] src) {
		// Each call reinitializes the one Cipher created in onCreate with this key and IV, so no
		// mode or IV carries over between calls; any failure, such as bad padding on decrypt, is
		// logged and yields null.
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(secret, "AES");
			IvParameterSpec initVec = new IvParameterSpec(iv);
			if(encrypt) {
				aes.init(Cipher.ENCRYPT_MODE, skeySpec, initVec);					
				return aes.doFinal(src);
			} else {
				aes.init(Cipher.DECRYPT_MODE, skeySpec, initVec);	
				return aes.doFinal(src);
			}
		} catch (Exception e) {
			addLog(Log.getStackTraceString(e));
			return null;
		}
	}

	//#################################
	//
	//    エラーメッセージ表示
	//
	//#################################

	public void showMessage(String msg) {
		addLog(msg);
		// The toast is posted to the Handler built in onCreate, so it runs on the main thread even
		// when called from a timer or Bluetooth callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MiwaSppService.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	//#################################
	//
	//    LOG保存
	//
	//#################################

	protected void addLog(String data) {
		BleLog bleLog = new BleLog(new Date(), data);
		// Log entries come from the timer thread, Bluetooth callbacks and the main thread, and the
		// list is shared through TempData, so every append holds its lock.
		synchronized (logList) {
			logList.add(bleLog);
		}
	}

	//#################################
	//
	//    接続デバイス MACアドレス取得
	//
	//#################################

	protected String getDeviceMac() {
		// null until a connection has set gatt, and again after disconnect clears it.
		if((this.gatt == null) || (this.gatt.getDevice() == null)) {
			return null;
		} else {
			return this.gatt.getDevice().getAddress();
		}
	}

	//#################################
	//
	//    サービス停止
	//
	// 説明：
	//   切断中またはスキャン中の場合stopself
	//   それ以外の場合disconnect（gattコールバックでstopselfする）
	//
	//#################################

	public void discAndStop() {
		// With no link (DISC or SCAN) the service stops at once; otherwise disconnect starts the
		// teardown, and the disconnect callback or the WAIT_STOP timer stops it.
		if((sppStatus==SppStatus.DISC) || (sppStatus==SppStatus.SCAN)) {
			stopSelf();
		} else {
			disconnect();
		}
	}

	//#################################
	//
	//    報告ブロードキャスト送信
	//
	//  受信報告
	//   メンテ通知ACTIONで受信RSSI
	//
	//  結果送信
	//    通知種別と結果
	//    
	//#################################

	private void sendRssiBroadcast(int recvRssi) {
		// RSSI reports use the maintenance action with type RSSI.
		Intent it = new Intent(ACTION_MNT_NOTIFY);
		it.putExtra(EXT_NOTIFY_TYPE, NotifyType.RSSI);	// 受信報告
		it.putExtra(EXT_RSSI, recvRssi);
		sendBroadcast(it);
	}

	protected void sendMntBroadcast(int type, int val) {
		addLog(String.format(Locale.US, "sendMentBroadcast type=%d res=%02x", type, val));        
		Intent it = new Intent(ACTION_MNT_NOTIFY);
		it.putExtra(EXT_NOTIFY_TYPE, type);
		it.putExtra(EXT_RESULT, val);
		sendBroadcast(it);
	}

	/**
	 * Overloads Context.sendBroadcast; the call inside resolves to the Intent version.
	 */
	protected void sendBroadcast(int type, int val) {
		addLog(String.format(Locale.US, "sendBroadcast type=%d res=%02x", type, val));        
		Intent it = new Intent(ACTION_NOTIFY);
		it.putExtra(EXT_NOTIFY_TYPE, type);
		it.putExtra(EXT_RESULT, val);
		sendBroadcast(it);		
	}

	//#################################
	//
	//    BTスキャンコールバック
	//
	//#################################

	@Override
	public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// MIWA SPPアドバタイズを受信したらGATT接続を開始
		if(scanRecord != null) {				
			addLog("" + Utility.byteToHex(scanRecord));
			// Reports that arrive after the state has left SCAN are ignored, so only one device is
			// picked per scan.
			if(sppStatus == SppStatus.SCAN) {
				MiwaSppAdv adv = getAcceptADV(scanRecord, rssi);
				if(adv == null) {
					return;
				}
				Date now = new Date();
				// The room that authenticated last is skipped for AUTH_INTERVAL; other rooms, and
				// the same room after 10 s, pass.
				if(((now.getTime() - lastAuthTime.getTime()) < AUTH_INTERVAL) &&
						(lastRoomNo == adv.roomNo)) {
					return;
				}
				adv.mac = device.getAddress();
				boolean skip = false;
				if(filterMac != null) {
					for(String mac : filterMac) {
						if(adv.mac.equals(mac)) {
							addLog("filter cancel");
							skip = true;
							break;
						}
					}
				}
				// The scan is stopped and WAIT_CONNECT started before connectGatt, so the 7000 ms
				// connect timeout covers the whole attempt.
				if(!skip) {
					startProc = new Date();
					setSppStatus(SppStatus.WAIT_CONNECT);
					btAdapter.stopLeScan(this);
					this.advData = adv ;
					tempData.setBaseTime(new Date());
					// autoConnect false asks for a direct connection, whose result arrives in
					// onConnectionStateChange.
					gatt = device.connectGatt(this, false, getBtGattCallback());
				}
			}
		}
	}
}

/*
 * Stand-in for the door lock (or a CCU), a device that is not rebuilt here. Over Robolectric's
 * Bluetooth shadows it advertises, accepts the GATT connection, and plays the lock's side of
 * MiwaSppService's SPP framing, key exchange and lock commands. Test code only.
 */
package com.zallania.alv2core.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.zallania.alv2core.ble.Alv2Service.LockCmd;
import com.zallania.alv2core.ble.MiwaSppService.CryptCmd;
import com.zallania.alv2core.ble.MiwaSppService.NakCode;
import com.zallania.alv2core.ble.MiwaSppService.PduType;
import com.zallania.alv2core.ble.MiwaSppService.SppCmd;
import com.zenralia.UEccUtility;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LockStandIn {
	public final String mac;
	public final int roomType;
	public final long room;
	public int rssi = -50;
	public byte rssiOffset = 0;

	/** Lock: the 220 key bytes it accepts (result 0); any other key gets result 1 and ngRecord. */
	public byte[] acceptKey;
	public byte[] ngRecord = new byte[16];
	/** Lock: an 8-byte audit record it asks the service to write before the result. */
	public byte[] auditRecord;
	/** CCU: the key (220 bytes) and attribute data (120 bytes) it hands over. */
	public byte[] sendKey;
	public byte[] sendAtt;
	/** Asks, once, for the last frame of the first PDU of more than one frame to be sent again. */
	public boolean askResend;

	/** Every whole PDU body received (ENC bodies decrypted), in order; MAN commands apart. */
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
	public final List<Short> manCommands = Collections.synchronizedList(new ArrayList<>());

	private final BluetoothDevice device;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final UEccUtility uecc = new UEccUtility();
	private final SecureRandom random = new SecureRandom();
	private final Map<Long, byte[]> savedKeys = new HashMap<>();
	private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
	private final ThreadLocal<List<byte[]>> pending = ThreadLocal.withInitial(ArrayList::new);
	private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	private BluetoothGatt gatt;
	private BluetoothGattCallback serviceCallback;
	private BluetoothGattCharacteristic tx;
	private boolean awaitingAck;
	private ByteArrayOutputStream rxPdu;
	private byte rxType;
	private int rxLength;
	private byte[] aesKey;

	public LockStandIn(String mac, int roomType, long room) {
		this.mac = mac;
		this.roomType = roomType;
		this.room = room;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
	}

	/** The scan record that MiwaSppService.getAcceptADV reads: service UUID, then the 0xFF record. */
	public byte[] scanRecord() {
		ByteBuffer uuid = ByteBuffer.allocate(16);
		uuid.putLong(MiwaSppService.MIWA_SPP_SV.getMostSignificantBits());
		uuid.putLong(MiwaSppService.MIWA_SPP_SV.getLeastSignificantBits());
		ByteBuffer bb = ByteBuffer.allocate(28);
		bb.put((byte) 17).put((byte) 0x07);
		for (int i = 15; i >= 0; i--) {
			bb.put(uuid.get(i));
		}
		bb.put((byte) 7).put((byte) 0xFF).put((byte) roomType).putInt((int) room).put(rssiOffset);
		return bb.array();
	}

	/** Advertises once to every LE scan callback; when the service connects, the link comes up. */
	public void advertise() throws Exception {
		advertise(scanRecord());
		connect();
	}

	/** Hands this scan record once to every LE scan callback, waiting at most 10 s for them. */
	public void advertise(byte[] record) throws Exception {
		worker.submit(() -> {
			for (BluetoothAdapter.LeScanCallback cb
					: new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
				cb.onLeScan(device, rssi, record);
			}
			return null;
		}).get(10, TimeUnit.SECONDS);
	}

	/** Brings the link up if the service has called connectGatt. */
	public void connect() throws Exception {
		worker.submit(() -> {
			if (gatt != null) {
				shadowOf(gatt).notifyConnection(mac);
			}
			return null;
		}).get(10, TimeUnit.SECONDS);
	}

	/** Whether the service closed the GATT link it opened. */
	public boolean linkClosed() {
		return shadowOf(gatt).isClosed();
	}

	public int indexOf(int... prefix) {
		synchronized (received) {
			for (int i = 0; i < received.size(); i++) {
				byte[] body = received.get(i);
				boolean match = body.length >= prefix.length;
				for (int j = 0; match && j < prefix.length; j++) {
					match = body[j] == (byte) prefix[j];
				}
				if (match) {
					return i;
				}
			}
		}
		return -1;
	}

	public void shutdown() {
		worker.shutdownNow();
	}

	private void onNewGatt(BluetoothGatt newGatt) {
		gatt = newGatt;
		BluetoothGattService service = new BluetoothGattService(MiwaSppService.MIWA_SPP_SV,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		tx = new BluetoothGattCharacteristic(MiwaSppService.MIWA_SPP_TX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(MiwaSppService.CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(MiwaSppService.MIWA_SPP_RX,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(tx);
		service.addCharacteristic(rx);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(tx);
		serviceCallback = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new Relay());
	}

	/**
	 * Hands every callback on to the service's; a written frame is captured first and reaches the
	 * lock once the outermost write has returned, since the service writes the next frame inside it.
	 */
	private class Relay extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			serviceCallback.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			serviceCallback.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			serviceCallback.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			pending.get().add(ch.getValue().clone());
			depth.get()[0]++;
			try {
				serviceCallback.onCharacteristicWrite(g, ch, status);
			} finally {
				if (--depth.get()[0] == 0) {
					List<byte[]> frames = new ArrayList<>(pending.get());
					pending.get().clear();
					for (byte[] frame : frames) {
						worker.execute(() -> onFrame(frame));
					}
				}
			}
		}
	}

	// ---- SPP framing, lock side ----

	private void onFrame(byte[] frame) {
		try {
			if (frame[0] == 0) {
				rxType = frame[1];
				rxLength = Utility.byteToInt(frame, 2, 2);
				rxPdu = new ByteArrayOutputStream();
				rxPdu.write(frame, 4, frame.length - 4);
			} else if (rxPdu != null) {
				rxPdu.write(frame, 1, frame.length - 1);
			}
			if (rxPdu != null && rxPdu.size() >= rxLength && askResend && frame[0] != 0) {
				// Takes the last frame as lost, once, and asks the service to send it again.
				askResend = false;
				byte[] kept = Arrays.copyOf(rxPdu.toByteArray(), rxPdu.size() - (frame.length - 1));
				rxPdu.reset();
				rxPdu.write(kept);
				send(PduType.MAN, ByteBuffer.allocate(4).putShort(SppCmd.NAK).put(NakCode.SEQUENCE).put(frame[0]).array());
			} else if (rxPdu != null && rxPdu.size() >= rxLength) {
				byte[] body = Arrays.copyOf(rxPdu.toByteArray(), rxLength);
				rxPdu = null;
				onPdu(rxType, body);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void onPdu(byte type, byte[] body) throws Exception {
		if (type == PduType.MAN) {
			short cmd = (short) Utility.byteToInt(body, 0, 2);
			manCommands.add(cmd);
			if (cmd == SppCmd.ACK) {
				awaitingAck = false;
				sendNext();
			}
			return;
		}
		if (type == PduType.ENC) {
			byte[] iv = Arrays.copyOf(body, 16);
			body = crypt(Cipher.DECRYPT_MODE, iv, Arrays.copyOfRange(body, 16, body.length));
		}
		received.add(body);
		send(PduType.MAN, manCmd(SppCmd.ACK));
		if (type == PduType.CRYPT) {
			onCrypt(body);
		} else {
			onLockCmd((short) Utility.byteToInt(body, 0, 2), body);
		}
	}

	private void onCrypt(byte[] body) {
		switch (body[0]) {
			case CryptCmd.KEY_EX_REQ: {
				byte[] pub = new byte[40];
				byte[] priv = new byte[20];
				byte[] secret = new byte[20];
				uecc.makeKey(pub, priv);
				uecc.sharedSecret(Arrays.copyOfRange(body, 1, 41), priv, secret);
				aesKey = Arrays.copyOf(secret, 16);
				send(PduType.CRYPT, ByteBuffer.allocate(41).put(CryptCmd.KEY_EX_ANS).put(pub).array());
				if (sendKey != null) {
					sendEnc(ByteBuffer.allocate(222).putShort(LockCmd.KEY_NOTIFY).put(sendKey).array());
					sendEnc(ByteBuffer.allocate(122).putShort(LockCmd.KEY_ATT_NOTIFY).put(sendAtt).array());
				}
				break;
			}
			case CryptCmd.KEY_SAVE_NOTIFY:
				savedKeys.put((long) Utility.byteToInt(body, 1), aesKey);
				break;
			case CryptCmd.KEY_LOAD_REQ: {
				byte[] key = savedKeys.get((long) Utility.byteToInt(body, 1));
				int sum = 0;
				for (byte b : key == null ? new byte[0] : key) {
					sum += b & 0xff;
				}
				aesKey = key;
				send(PduType.CRYPT, ByteBuffer.allocate(10).put(CryptCmd.KEY_LOAD_ANS)
						.put((byte) (key == null ? 1 : 0)).put(body, 1, 4).putInt(sum).array());
				break;
			}
			default:
				break;
		}
	}

	private void onLockCmd(short cmd, byte[] body) {
		if (cmd == LockCmd.KEY_NOTIFY) {
			byte[] key = Arrays.copyOfRange(body, 2, 222);
			if (sendKey != null) {
				sendResult(Arrays.equals(key, sendKey));
			} else if (auditRecord != null) {
				sendEnc(ByteBuffer.allocate(12).putShort(LockCmd.AUDIT_REQ).putShort((short) 0).put(auditRecord).array());
			} else {
				sendResult(Arrays.equals(key, acceptKey));
			}
		} else if (cmd == LockCmd.AUDIT_ANS) {
			byte[] key = Arrays.copyOfRange(received.get(indexOf(0x02, 0x01)), 2, 222);
			sendResult(Arrays.equals(key, acceptKey));
		}
	}

	private void sendResult(boolean ok) {
		sendEnc(ok ? ByteBuffer.allocate(3).putShort(LockCmd.AUTH_RES_NOTIFY).put((byte) 0).array()
				: ByteBuffer.allocate(20).putShort(LockCmd.AUTH_RES_NOTIFY).put((byte) 1).put((byte) 0)
						.put(ngRecord).array());
	}

	private static byte[] manCmd(short cmd) {
		return ByteBuffer.allocate(2).putShort(cmd).array();
	}

	private void sendEnc(byte[] plain) {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		byte[] enc = crypt(Cipher.ENCRYPT_MODE, iv, plain);
		send(PduType.ENC, ByteBuffer.allocate(16 + enc.length).put(iv).put(enc).array());
	}

	private byte[] crypt(int mode, byte[] iv, byte[] data) {
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
			return aes.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A MAN command goes at once; another PDU waits for the service's ACK of the one before. */
	private void send(byte type, byte[] body) {
		byte[] pdu = ByteBuffer.allocate(1 + body.length).put(type).put(body).array();
		if (type == PduType.MAN) {
			transmit(pdu);
		} else {
			outbox.add(pdu);
			sendNext();
		}
	}

	private void sendNext() {
		if (!awaitingAck && !outbox.isEmpty()) {
			awaitingAck = true;
			transmit(outbox.poll());
		}
	}

	/** Frames a PDU as MiwaSppService does (16 bytes in frame 0, 19 after) and notifies each frame. */
	private void transmit(byte[] pdu) {
		int length = pdu.length - 1;
		int offset = 0;
		for (int seq = 0; offset < length || seq == 0; seq++) {
			int size = Math.min(length - offset, seq == 0 ? 16 : 19);
			ByteBuffer frame = ByteBuffer.allocate((seq == 0 ? 4 : 1) + size);
			frame.put((byte) seq);
			if (seq == 0) {
				frame.put(pdu[0]).putShort((short) length);
			}
			frame.put(pdu, 1 + offset, size);
			offset += size;
			tx.setValue(frame.array());
			serviceCallback.onCharacteristicChanged(gatt, tx);
		}
	}
}

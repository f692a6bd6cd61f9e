/*
 * key fills its bytes with seed, seed+1 and onward, wrapping at 256, so different seeds give
 * different keys. att writes pos, the room, ROOM2_MAX room2 slots padded with 0, ci and co in
 * milliseconds, tz and the UTF-8 name in big-endian order, with zeros to the end.
 */
package com.zallania.alv2core.data;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/** Builds the key (220 bytes) and attribute (120 bytes) data that a CCU hands over. */
public class KeyBytes {
	public static byte[] key(int seed) {
		byte[] key = new byte[Alv2Key.KEY_NOTIFY_BODY_LENGTH];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (seed + i);
		}
		return key;
	}

	public static byte[] att(byte[] pos, long room, long[] room2, Date ci, Date co, int tz, String name) {
		ByteBuffer bb = ByteBuffer.allocate(Alv2Key.KEY_ATT_NOTIFY_BODY_LENGTH);
		bb.put(pos).putInt((int) room);
		for (int i = 0; i < Alv2Key.ROOM2_MAX; i++) {
			bb.putInt(i < room2.length ? (int) room2[i] : 0);
		}
		bb.putLong(ci.getTime()).putLong(co.getTime()).putShort((short) tz);
		// A name longer than the space left throws BufferOverflowException.
		bb.put(name.getBytes(StandardCharsets.UTF_8));
		return bb.array();
	}

	public static byte[] att(long room, String name) {
		long now = System.currentTimeMillis();
		// The key is valid from an hour ago until a day ahead, with tz 540, zero pos and no room2.
		return att(new byte[Alv2Key.POS_KEY_LENGTH], room, new long[0], new Date(now - 3600_000L),
				new Date(now + 86400_000L), 540, name);
	}
}

/*
 * Wraps the native micro_ecc library's key generation, shared-secret, sign and verify routines.
 * Each public instance method passes the caller's byte arrays straight to a static native call and
 * turns its byte result into a boolean; the class holds no state.
 */
package com.zenralia;

public class UEccUtility {

    static {
        // Runs once when the class is initialized, so a missing or unloadable library makes first
        // use of this class fail.
        System.loadLibrary("micro_ecc");
    }

    public static final int UECC_BYTES = 20;

    private static native byte jniMakeKey(byte[] key_public, byte[] key_private);
    public boolean makeKey(byte[] key_public, byte[] key_private) {
        // Any nonzero byte counts as success; only zero gives false. The same mapping applies to
        // every wrapper here.
        return jniMakeKey(key_public, key_private) != 0;
    }

    private static native byte jniSharedSecret(byte[] key_public, byte[] key_private, byte[] key_sharedSecret);
    public boolean sharedSecret(byte[] key_public, byte[] key_private, byte[] key_sharedSecret) {
        return jniSharedSecret(key_public, key_private, key_sharedSecret) != 0;
    }

    private static native byte jniSign(byte[] key_private, byte[] data_hash, byte[] key_signature);
    public boolean sign(byte[] key_private, byte[] data_hash, byte[] key_signature) {
        return jniSign(key_private, data_hash, key_signature) != 0;
    }

    private static native byte jniVerify(byte[] key_public, byte[] data_hash, byte[] key_signature);
    public boolean verify(byte[] key_public, byte[] data_hash, byte[] key_signature) {
        return jniVerify(key_public, data_hash, key_signature) != 0;
    }
}

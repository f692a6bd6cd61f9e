/*
 * Calls the native UEccUtility directly under plain JUnit. makeKey fills a 40-byte public and a
 * 20-byte private key; sharedSecret writes 20 bytes; sign makes a 40-byte signature over a 32-byte
 * SHA-256 hash. Each method reports failure by returning false.
 */
package com.zenralia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.security.MessageDigest;

public class UEccUtilityTest {
	private final UEccUtility uecc = new UEccUtility();

	@Test
	public void twoKeyPairsReachTheSameSecret() {
		byte[] pubA = new byte[40], privA = new byte[20], pubB = new byte[40], privB = new byte[20];
		assertTrue(uecc.makeKey(pubA, privA));
		assertTrue(uecc.makeKey(pubB, privB));
		byte[] secretA = new byte[20], secretB = new byte[20];
		assertTrue(uecc.sharedSecret(pubB, privA, secretA));
		assertTrue(uecc.sharedSecret(pubA, privB, secretB));
		assertArrayEquals(secretA, secretB);

		byte[] offCurve = pubB.clone();
		// One flipped bit in the last byte of the peer's public key; the test expects sharedSecret
		// to refuse it.
		offCurve[39] ^= 1;
		assertFalse(uecc.sharedSecret(offCurve, privA, new byte[20]));
	}

	@Test
	public void signatureVerifiesUntilHashOrSignatureChanges() throws Exception {
		byte[] pub = new byte[40], priv = new byte[20], sig = new byte[40];
		assertTrue(uecc.makeKey(pub, priv));
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("serial".getBytes("UTF-8"));
		assertTrue(uecc.sign(priv, hash, sig));
		assertTrue(uecc.verify(pub, hash, sig));

		byte[] otherHash = hash.clone();
		otherHash[0] ^= 1;
		// One flipped bit in the hash, or in the signature below, must make verify return false.
		assertFalse(uecc.verify(pub, otherHash, sig));
		byte[] otherSig = sig.clone();
		otherSig[39] ^= 1;
		assertFalse(uecc.verify(pub, hash, otherSig));
	}
}

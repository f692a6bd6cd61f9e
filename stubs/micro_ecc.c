/*
 * Stand-in for the native library micro_ecc (libmicro_ecc.so), which no registry serves.
 * It exports the four JNI functions of com.zenralia.UEccUtility and hands the curve work on to
 * OpenSSL's libcrypto: curve secp160r1, private key and secret 20 big-endian bytes, public key
 * x||y (20 bytes each, no prefix byte), signature r||s (20 bytes each), the hash read as its
 * first 20 bytes. Every function returns 1 on success and 0 on any failure.
 */
#include <jni.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/ec.h>
#include <openssl/ecdsa.h>
#include <openssl/rand.h>

#define UECC_BYTES 20

/* Copies a Java array of exactly n bytes into buf. */
static int get_bytes(JNIEnv *env, jbyteArray array, unsigned char *buf, jsize n)
{
    if (array == NULL || (*env)->GetArrayLength(env, array) < n) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) buf);
    return 1;
}

static int put_bytes(JNIEnv *env, jbyteArray array, const unsigned char *buf, jsize n)
{
    if (array == NULL || (*env)->GetArrayLength(env, array) < n) {
        return 0;
    }
    (*env)->SetByteArrayRegion(env, array, 0, n, (const jbyte *) buf);
    return 1;
}

static EC_GROUP *curve(void)
{
    return EC_GROUP_new_by_curve_name(NID_secp160r1);
}

/* x||y to a point on the curve, or NULL. */
static EC_POINT *read_point(const EC_GROUP *group, const unsigned char *xy)
{
    EC_POINT *point = EC_POINT_new(group);
    BIGNUM *x = BN_bin2bn(xy, UECC_BYTES, NULL);
    BIGNUM *y = BN_bin2bn(xy + UECC_BYTES, UECC_BYTES, NULL);
    int ok = point && x && y
        && EC_POINT_set_affine_coordinates(group, point, x, y, NULL)
        && EC_POINT_is_on_curve(group, point, NULL) == 1;
    BN_free(x);
    BN_free(y);
    if (!ok) {
        EC_POINT_free(point);
        return NULL;
    }
    return point;
}

static int write_point(const EC_GROUP *group, const EC_POINT *point, unsigned char *xy)
{
    BIGNUM *x = BN_new();
    BIGNUM *y = BN_new();
    int ok = x && y
        && EC_POINT_get_affine_coordinates(group, point, x, y, NULL)
        && BN_bn2binpad(x, xy, UECC_BYTES) == UECC_BYTES
        && BN_bn2binpad(y, xy + UECC_BYTES, UECC_BYTES) == UECC_BYTES;
    BN_free(x);
    BN_free(y);
    return ok;
}

/* An EC_KEY holding the private key and, when given, the public key. */
static EC_KEY *make_ec_key(const EC_GROUP *group, const unsigned char *priv, const unsigned char *pub)
{
    EC_KEY *key = EC_KEY_new();
    int ok = key && EC_KEY_set_group(key, group);
    if (ok && priv) {
        BIGNUM *d = BN_bin2bn(priv, UECC_BYTES, NULL);
        ok = d && !BN_is_zero(d) && EC_KEY_set_private_key(key, d);
        BN_free(d);
    }
    if (ok && pub) {
        EC_POINT *q = read_point(group, pub);
        ok = q && EC_KEY_set_public_key(key, q);
        EC_POINT_free(q);
    }
    if (!ok) {
        EC_KEY_free(key);
        return NULL;
    }
    return key;
}

JNIEXPORT jbyte JNICALL Java_com_zenralia_UEccUtility_jniMakeKey(JNIEnv *env, jclass cls,
        jbyteArray key_public, jbyteArray key_private)
{
    unsigned char priv[UECC_BYTES], pub[UECC_BYTES * 2];
    EC_GROUP *group = curve();
    EC_POINT *q = group ? EC_POINT_new(group) : NULL;
    BIGNUM *d = NULL;
    /* Any nonzero 160-bit value is below the curve order. */
    do {
        BN_free(d);
        d = RAND_bytes(priv, UECC_BYTES) == 1 ? BN_bin2bn(priv, UECC_BYTES, NULL) : NULL;
    } while (d != NULL && BN_is_zero(d));
    int ok = q != NULL && d != NULL
        && EC_POINT_mul(group, q, d, NULL, NULL, NULL)
        && write_point(group, q, pub)
        && put_bytes(env, key_public, pub, UECC_BYTES * 2)
        && put_bytes(env, key_private, priv, UECC_BYTES);
    BN_free(d);
    EC_POINT_free(q);
    EC_GROUP_free(group);
    return ok ? 1 : 0;
}

JNIEXPORT jbyte JNICALL Java_com_zenralia_UEccUtility_jniSharedSecret(JNIEnv *env, jclass cls,
        jbyteArray key_public, jbyteArray key_private, jbyteArray key_secret)
{
    unsigned char priv[UECC_BYTES], pub[UECC_BYTES * 2], xy[UECC_BYTES * 2];
    EC_GROUP *group = curve();
    EC_POINT *q = NULL, *shared = NULL;
    BIGNUM *d = NULL;
    int ok = group
        && get_bytes(env, key_public, pub, UECC_BYTES * 2)
        && get_bytes(env, key_private, priv, UECC_BYTES)
        && (q = read_point(group, pub)) != NULL
        && (shared = EC_POINT_new(group)) != NULL
        && (d = BN_bin2bn(priv, UECC_BYTES, NULL)) != NULL
        && EC_POINT_mul(group, shared, NULL, q, d, NULL)
        && !EC_POINT_is_at_infinity(group, shared)
        && write_point(group, shared, xy)
        && put_bytes(env, key_secret, xy, UECC_BYTES);
    BN_free(d);
    EC_POINT_free(shared);
    EC_POINT_free(q);
    EC_GROUP_free(group);
    return ok ? 1 : 0;
}

JNIEXPORT jbyte JNICALL Java_com_zenralia_UEccUtility_jniSign(JNIEnv *env, jclass cls,
        jbyteArray key_private, jbyteArray data_hash, jbyteArray key_signature)
{
    unsigned char priv[UECC_BYTES], hash[UECC_BYTES], sig[UECC_BYTES * 2];
    EC_GROUP *group = curve();
    EC_KEY *key = NULL;
    int ok = group
        && get_bytes(env, key_private, priv, UECC_BYTES)
        && get_bytes(env, data_hash, hash, UECC_BYTES)
        && (key = make_ec_key(group, priv, NULL)) != NULL;
    /* r and s are below the 161-bit order; sign again in the rare case one needs 21 bytes. */
    for (int tries = 0; ok; tries++) {
        ECDSA_SIG *s = ECDSA_do_sign(hash, UECC_BYTES, key);
        ok = s != NULL && tries < 16;
        if (ok && BN_bn2binpad(ECDSA_SIG_get0_r(s), sig, UECC_BYTES) == UECC_BYTES
                && BN_bn2binpad(ECDSA_SIG_get0_s(s), sig + UECC_BYTES, UECC_BYTES) == UECC_BYTES) {
            ECDSA_SIG_free(s);
            break;
        }
        ECDSA_SIG_free(s);
    }
    ok = ok && put_bytes(env, key_signature, sig, UECC_BYTES * 2);
    EC_KEY_free(key);
    EC_GROUP_free(group);
    return ok ? 1 : 0;
}

JNIEXPORT jbyte JNICALL Java_com_zenralia_UEccUtility_jniVerify(JNIEnv *env, jclass cls,
        jbyteArray key_public, jbyteArray data_hash, jbyteArray key_signature)
{
    unsigned char pub[UECC_BYTES * 2], hash[UECC_BYTES], sig[UECC_BYTES * 2];
    EC_GROUP *group = curve();
    EC_KEY *key = NULL;
    ECDSA_SIG *s = NULL;
    BIGNUM *r = NULL, *sv = NULL;
    int ok = group
        && get_bytes(env, key_public, pub, UECC_BYTES * 2)
        && get_bytes(env, data_hash, hash, UECC_BYTES)
        && get_bytes(env, key_signature, sig, UECC_BYTES * 2)
        && (key = make_ec_key(group, NULL, pub)) != NULL
        && (s = ECDSA_SIG_new()) != NULL
        && (r = BN_bin2bn(sig, UECC_BYTES, NULL)) != NULL
        && (sv = BN_bin2bn(sig + UECC_BYTES, UECC_BYTES, NULL)) != NULL
        && ECDSA_SIG_set0(s, r, sv);
    if (!ok) {
        /* ECDSA_SIG_set0 takes r and s only when it succeeds. */
        if (s == NULL || ECDSA_SIG_get0_r(s) == NULL) {
            BN_free(r);
            BN_free(sv);
        }
    }
    ok = ok && ECDSA_do_verify(hash, UECC_BYTES, s, key) == 1;
    ECDSA_SIG_free(s);
    EC_KEY_free(key);
    EC_GROUP_free(group);
    return ok ? 1 : 0;
}

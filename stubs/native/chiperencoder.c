/*
 * Stands in for the native cipher library chiperencoder_v1_2_1, which com.baidu.util.ChiperEncrypt
 * loads with System.loadLibrary("chiperencoder_v1_2_1") and whose native methods it and
 * Base64Encoder call. It does the work the names say, with its own stand-in keys:
 *   - B64: standard Base64 (A-Z a-z 0-9 + /, '=' padding), no line breaks;
 *   - AES (and the V2 calls, the same mode): AES-128-ECB with PKCS#7 padding under the 16-byte key
 *     "StandInCipherKey", which the stand-in server (stubs/server/StandInServer.java) shares;
 *     the AESB64 calls are AES then Base64 (decrypt: Base64 then AES);
 *   - RSA: textbook RSA on 7-byte blocks under a 64-bit stand-in modulus (e = 65537), each block
 *     written as 8 bytes big-endian after a 4-byte big-endian length of the clear bytes.
 * Written here from the callers; no outside crypto library.
 *
 * The build compiles it with the machine's gcc into target/native/libchiperencoder_v1_2_1.so
 * (pom.xml, execution "chiperencoder"); the tests find it on java.library.path.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static const uint8_t KEY[16] = "StandInCipherKey";

static const uint8_t SBOX[256] = {
    0x63,0x7c,0x77,0x7b,0xf2,0x6b,0x6f,0xc5,0x30,0x01,0x67,0x2b,0xfe,0xd7,0xab,0x76,
    0xca,0x82,0xc9,0x7d,0xfa,0x59,0x47,0xf0,0xad,0xd4,0xa2,0xaf,0x9c,0xa4,0x72,0xc0,
    0xb7,0xfd,0x93,0x26,0x36,0x3f,0xf7,0xcc,0x34,0xa5,0xe5,0xf1,0x71,0xd8,0x31,0x15,
    0x04,0xc7,0x23,0xc3,0x18,0x96,0x05,0x9a,0x07,0x12,0x80,0xe2,0xeb,0x27,0xb2,0x75,
    0x09,0x83,0x2c,0x1a,0x1b,0x6e,0x5a,0xa0,0x52,0x3b,0xd6,0xb3,0x29,0xe3,0x2f,0x84,
    0x53,0xd1,0x00,0xed,0x20,0xfc,0xb1,0x5b,0x6a,0xcb,0xbe,0x39,0x4a,0x4c,0x58,0xcf,
    0xd0,0xef,0xaa,0xfb,0x43,0x4d,0x33,0x85,0x45,0xf9,0x02,0x7f,0x50,0x3c,0x9f,0xa8,
    0x51,0xa3,0x40,0x8f,0x92,0x9d,0x38,0xf5,0xbc,0xb6,0xda,0x21,0x10,0xff,0xf3,0xd2,
    0xcd,0x0c,0x13,0xec,0x5f,0x97,0x44,0x17,0xc4,0xa7,0x7e,0x3d,0x64,0x5d,0x19,0x73,
    0x60,0x81,0x4f,0xdc,0x22,0x2a,0x90,0x88,0x46,0xee,0xb8,0x14,0xde,0x5e,0x0b,0xdb,
    0xe0,0x32,0x3a,0x0a,0x49,0x06,0x24,0x5c,0xc2,0xd3,0xac,0x62,0x91,0x95,0xe4,0x79,
    0xe7,0xc8,0x37,0x6d,0x8d,0xd5,0x4e,0xa9,0x6c,0x56,0xf4,0xea,0x65,0x7a,0xae,0x08,
    0xba,0x78,0x25,0x2e,0x1c,0xa6,0xb4,0xc6,0xe8,0xdd,0x74,0x1f,0x4b,0xbd,0x8b,0x8a,
    0x70,0x3e,0xb5,0x66,0x48,0x03,0xf6,0x0e,0x61,0x35,0x57,0xb9,0x86,0xc1,0x1d,0x9e,
    0xe1,0xf8,0x98,0x11,0x69,0xd9,0x8e,0x94,0x9b,0x1e,0x87,0xe9,0xce,0x55,0x28,0xdf,
    0x8c,0xa1,0x89,0x0d,0xbf,0xe6,0x42,0x68,0x41,0x99,0x2d,0x0f,0xb0,0x54,0xbb,0x16
};
static uint8_t INV[256];
static uint8_t RK[176];

static uint8_t xt(uint8_t x) { return (uint8_t) ((x << 1) ^ ((x & 0x80) ? 0x1b : 0)); }

static uint8_t mul(uint8_t a, uint8_t b) {
    uint8_t r = 0;
    for (; b; b >>= 1, a = xt(a)) if (b & 1) r ^= a;
    return r;
}

/* The key schedule of AES-128 and the inverse S-box. */
static void setup(void) {
    uint8_t rcon = 1;
    int i, j;
    for (i = 0; i < 256; i++) INV[SBOX[i]] = (uint8_t) i;
    memcpy(RK, KEY, 16);
    for (i = 16; i < 176; i += 4) {
        uint8_t t[4];
        memcpy(t, RK + i - 4, 4);
        if (i % 16 == 0) {
            uint8_t f = t[0];
            t[0] = SBOX[t[1]] ^ rcon; t[1] = SBOX[t[2]]; t[2] = SBOX[t[3]]; t[3] = SBOX[f];
            rcon = xt(rcon);
        }
        for (j = 0; j < 4; j++) RK[i + j] = RK[i - 16 + j] ^ t[j];
    }
}

static void encryptBlock(uint8_t *s) {
    int r, i, c;
    for (i = 0; i < 16; i++) s[i] ^= RK[i];
    for (r = 1; r <= 10; r++) {
        uint8_t t[16];
        for (i = 0; i < 16; i++) t[i] = SBOX[s[(i + 4 * (i % 4)) % 16]];      /* SubBytes, ShiftRows */
        for (c = 0; c < 4 && r < 10; c++) {                                     /* MixColumns */
            uint8_t *a = t + 4 * c, a0 = a[0], a1 = a[1], a2 = a[2], a3 = a[3];
            a[0] = xt(a0) ^ xt(a1) ^ a1 ^ a2 ^ a3;
            a[1] = a0 ^ xt(a1) ^ xt(a2) ^ a2 ^ a3;
            a[2] = a0 ^ a1 ^ xt(a2) ^ xt(a3) ^ a3;
            a[3] = xt(a0) ^ a0 ^ a1 ^ a2 ^ xt(a3);
        }
        for (i = 0; i < 16; i++) s[i] = t[i] ^ RK[16 * r + i];
    }
}

static void decryptBlock(uint8_t *s) {
    int r, i, c;
    for (r = 10; r >= 1; r--) {
        uint8_t t[16];
        for (i = 0; i < 16; i++) s[i] ^= RK[16 * r + i];
        for (c = 0; c < 4 && r < 10; c++) {                                     /* InvMixColumns */
            uint8_t *a = s + 4 * c, a0 = a[0], a1 = a[1], a2 = a[2], a3 = a[3];
            a[0] = mul(a0, 14) ^ mul(a1, 11) ^ mul(a2, 13) ^ mul(a3, 9);
            a[1] = mul(a0, 9) ^ mul(a1, 14) ^ mul(a2, 11) ^ mul(a3, 13);
            a[2] = mul(a0, 13) ^ mul(a1, 9) ^ mul(a2, 14) ^ mul(a3, 11);
            a[3] = mul(a0, 11) ^ mul(a1, 13) ^ mul(a2, 9) ^ mul(a3, 14);
        }
        for (i = 0; i < 16; i++) t[(i + 4 * (i % 4)) % 16] = INV[s[i]];        /* InvShiftRows, InvSubBytes */
        memcpy(s, t, 16);
    }
    for (i = 0; i < 16; i++) s[i] ^= RK[i];
}

/* AES-128-ECB with PKCS#7 padding; *outLen gets the length, or -1 for a bad cipher text. */
static uint8_t *aes(const uint8_t *in, int len, int encrypt, int *outLen) {
    uint8_t *out;
    int i, n = encrypt ? (len / 16 + 1) * 16 : len;
    *outLen = -1;
    if (!encrypt && (len <= 0 || len % 16 != 0)) return NULL;
    out = malloc(n);
    memcpy(out, in, len);
    if (encrypt) memset(out + len, n - len, n - len);
    for (i = 0; i < n; i += 16) encrypt ? encryptBlock(out + i) : decryptBlock(out + i);
    if (!encrypt) {
        int pad = out[n - 1];
        if (pad < 1 || pad > 16) { free(out); return NULL; }
        for (i = n - pad; i < n; i++) if (out[i] != pad) { free(out); return NULL; }
        n -= pad;
    }
    *outLen = n;
    return out;
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static uint8_t *b64encode(const uint8_t *in, int len, int *outLen) {
    uint8_t *out = malloc((len + 2) / 3 * 4 + 1);
    int i, o = 0;
    for (i = 0; i < len; i += 3) {
        uint32_t v = in[i] << 16 | (i + 1 < len ? in[i + 1] << 8 : 0) | (i + 2 < len ? in[i + 2] : 0);
        out[o++] = B64[v >> 18 & 63];
        out[o++] = B64[v >> 12 & 63];
        out[o++] = i + 1 < len ? B64[v >> 6 & 63] : '=';
        out[o++] = i + 2 < len ? B64[v & 63] : '=';
    }
    *outLen = o;
    return out;
}

/* Skips anything outside the alphabet (line breaks, padding); -1 for a dangling sixth. */
static uint8_t *b64decode(const uint8_t *in, int len, int *outLen) {
    uint8_t *out = malloc(len / 4 * 3 + 3);
    uint32_t v = 0;
    int i, bits = 0, o = 0;
    for (i = 0; i < len; i++) {
        const char *p = in[i] ? strchr(B64, in[i]) : NULL;
        if (p == NULL) continue;
        v = v << 6 | (uint32_t) (p - B64);
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (uint8_t) (v >> bits);
        }
    }
    *outLen = bits >= 6 ? -1 : o;
    return out;
}

/* Textbook RSA under the stand-in modulus p * q, p = 2^32 - 5 and q = 2^32 - 17. */
static uint64_t powmod(uint64_t b, uint64_t e, uint64_t m) {
    unsigned __int128 r = 1, x = b % m;
    for (; e; e >>= 1, x = x * x % m) if (e & 1) r = r * x % m;
    return (uint64_t) r;
}

static uint8_t *rsa(const uint8_t *in, int len, int *outLen) {
    const uint64_t n = 4294967291ULL * 4294967279ULL;
    int blocks = (len + 6) / 7, i, j;
    uint8_t *out = malloc(4 + 8 * blocks);
    for (j = 0; j < 4; j++) out[j] = (uint8_t) (len >> (24 - 8 * j));
    for (i = 0; i < blocks; i++) {
        uint64_t m = 0, c;
        for (j = 0; j < 7; j++) m = m << 8 | (7 * i + j < len ? in[7 * i + j] : 0);
        c = powmod(m, 65537, n);
        for (j = 0; j < 8; j++) out[4 + 8 * i + j] = (uint8_t) (c >> (56 - 8 * j));
    }
    *outLen = 4 + 8 * blocks;
    return out;
}

/* Runs one of the transforms on a Java byte array; null for null input or a failed transform. */
enum { AES_ENC, AES_DEC, AESB64_ENC, AESB64_DEC, B64_ENC, B64_DEC, RSA_ENC };

static jbyteArray run(JNIEnv *env, jbyteArray input, int op) {
    jsize len;
    jbyte *in;
    uint8_t *out = NULL, *mid = NULL;
    int n = -1, m;
    jbyteArray result = NULL;
    if (input == NULL) return NULL;
    if (RK[0] == 0 && RK[175] == 0) setup();
    len = (*env)->GetArrayLength(env, input);
    in = (*env)->GetByteArrayElements(env, input, NULL);
    switch (op) {
    case AES_ENC: out = aes((uint8_t *) in, len, 1, &n); break;
    case AES_DEC: out = aes((uint8_t *) in, len, 0, &n); break;
    case AESB64_ENC:
        mid = aes((uint8_t *) in, len, 1, &m);
        out = b64encode(mid, m, &n);
        break;
    case AESB64_DEC:
        mid = b64decode((uint8_t *) in, len, &m);
        if (m >= 0) out = aes(mid, m, 0, &n);
        break;
    case B64_ENC: out = b64encode((uint8_t *) in, len, &n); break;
    case B64_DEC: out = b64decode((uint8_t *) in, len, &n); break;
    case RSA_ENC: out = rsa((uint8_t *) in, len, &n); break;
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    if (out != NULL && n >= 0) {
        result = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) out);
    }
    free(out);
    free(mid);
    return result;
}

#define CE(name) Java_com_baidu_util_ChiperEncrypt_##name

JNIEXPORT jint JNICALL CE(nativeChiperGetVersion)(JNIEnv *env, jobject self) { return 121; }
JNIEXPORT jboolean JNICALL CE(nativeChiperInit)(JNIEnv *env, jobject self) { setup(); return JNI_TRUE; }
JNIEXPORT void JNICALL CE(nativeChiperDestroy)(JNIEnv *env, jobject self) { }

JNIEXPORT jbyteArray JNICALL CE(nativeAESEncrypt)(JNIEnv *env, jobject self, jbyteArray b) { return run(env, b, AES_ENC); }
JNIEXPORT jbyteArray JNICALL CE(nativeAESEncryptV2)(JNIEnv *env, jobject self, jbyteArray b) { return run(env, b, AES_ENC); }
JNIEXPORT jbyteArray JNICALL CE(nativeAESDecrypt)(JNIEnv *env, jobject self, jbyteArray b) { return run(env, b, AES_DEC); }
JNIEXPORT jbyteArray JNICALL CE(nativeRSAEncrypt)(JNIEnv *env, jobject self, jbyteArray b) { return run(env, b, RSA_ENC); }

JNIEXPORT jbyteArray JNICALL CE(nativeAESB64Encrypt)(JNIEnv *env, jobject self, jbyteArray b) { return run(env, b, AESB64_ENC); }
JNIEXPORT jbyteArray JNICALL CE(nativeAESB64EncryptV2)(JNIEnv *env, jobject self, jbyteArray b) { return run(env, b, AESB64_ENC); }
JNIEXPORT jbyteArray JNICALL CE(nativeAESB64Decrypt)(JNIEnv *env, jobject self, jbyteArray b) { return run(env, b, AESB64_DEC); }

JNIEXPORT jint JNICALL CE(nativeB64GetVersion)(JNIEnv *env, jclass cls) { return 1; }
JNIEXPORT jbyteArray JNICALL CE(nativeB64Encode)(JNIEnv *env, jclass cls, jbyteArray b) { return run(env, b, B64_ENC); }
JNIEXPORT jbyteArray JNICALL CE(nativeB64Decode)(JNIEnv *env, jclass cls, jbyteArray b) { return run(env, b, B64_DEC); }

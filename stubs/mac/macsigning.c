/*
 * Stand-in for the native Mac code signing library (a zsign-based signer) that
 * hydraulic.conveyor.mac.LibMacSigning binds to. It exports the one symbol the binding looks up,
 * sign_macho, and does what the real library does for a thin 64-bit Mach-O file, in simplified form:
 * it adds an LC_CODE_SIGNATURE load command in the header padding, builds SHA-1 and SHA-256 code
 * directories (Info.plist, requirements, resource seal and entitlements in the special slots),
 * lets the caller's callback make the CMS signature over the first one, and appends the embedded
 * signature super-blob. macOS would not accept the result: there are no real requirements and
 * __LINKEDIT is not extended. Built by the conveyor module's Maven build with gcc.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef int (*cms_callback)(const void *cd, int cdSize, const void *plist, int plistSize, const char *arch, void *out, int outSize);

/* ---- SHA-1 and SHA-256 ---- */
#define ROL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha_pad(const uint8_t *data, size_t len, uint8_t **out, size_t *outLen) {
    size_t n = ((len + 8) / 64 + 1) * 64;
    uint8_t *m = calloc(n, 1);
    memcpy(m, data, len);
    m[len] = 0x80;
    for (int i = 0; i < 8; i++) m[n - 1 - i] = (uint8_t)(((uint64_t)len * 8) >> (8 * i));
    *out = m; *outLen = n;
}

static void sha1(const uint8_t *data, size_t len, uint8_t *digest) {
    uint32_t h[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0}, w[80];
    uint8_t *m; size_t n;
    sha_pad(data, len, &m, &n);
    for (size_t b = 0; b < n; b += 64) {
        for (int i = 0; i < 16; i++) w[i] = (uint32_t)m[b + 4 * i] << 24 | m[b + 4 * i + 1] << 16 | m[b + 4 * i + 2] << 8 | m[b + 4 * i + 3];
        for (int i = 16; i < 80; i++) w[i] = ROL(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        uint32_t a = h[0], bb = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            uint32_t f, k;
            if (i < 20) { f = (bb & c) | (~bb & d); k = 0x5A827999; }
            else if (i < 40) { f = bb ^ c ^ d; k = 0x6ED9EBA1; }
            else if (i < 60) { f = (bb & c) | (bb & d) | (c & d); k = 0x8F1BBCDC; }
            else { f = bb ^ c ^ d; k = 0xCA62C1D6; }
            uint32_t t = ROL(a, 5) + f + e + k + w[i];
            e = d; d = c; c = ROL(bb, 30); bb = a; a = t;
        }
        h[0] += a; h[1] += bb; h[2] += c; h[3] += d; h[4] += e;
    }
    free(m);
    for (int i = 0; i < 20; i++) digest[i] = (uint8_t)(h[i / 4] >> (24 - 8 * (i % 4)));
}

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5, 0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3,
    0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174, 0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967, 0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13,
    0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85, 0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3, 0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208,
    0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

static void sha256(const uint8_t *data, size_t len, uint8_t *digest) {
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19}, w[64];
    uint8_t *m; size_t n;
    sha_pad(data, len, &m, &n);
    for (size_t b = 0; b < n; b += 64) {
        for (int i = 0; i < 16; i++) w[i] = (uint32_t)m[b + 4 * i] << 24 | m[b + 4 * i + 1] << 16 | m[b + 4 * i + 2] << 8 | m[b + 4 * i + 3];
        for (int i = 16; i < 64; i++)
            w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 7] + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
        uint32_t v[8];
        memcpy(v, h, sizeof v);
        for (int i = 0; i < 64; i++) {
            uint32_t t1 = v[7] + (ROR(v[4], 6) ^ ROR(v[4], 11) ^ ROR(v[4], 25)) + ((v[4] & v[5]) ^ (~v[4] & v[6])) + K256[i] + w[i];
            uint32_t t2 = (ROR(v[0], 2) ^ ROR(v[0], 13) ^ ROR(v[0], 22)) + ((v[0] & v[1]) ^ (v[0] & v[2]) ^ (v[1] & v[2]));
            memmove(v + 1, v, 7 * sizeof(uint32_t));
            v[4] += t1; v[0] = t1 + t2;
        }
        for (int i = 0; i < 8; i++) h[i] += v[i];
    }
    free(m);
    for (int i = 0; i < 32; i++) digest[i] = (uint8_t)(h[i / 4] >> (24 - 8 * (i % 4)));
}

/* ---- helpers ---- */
static void put32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static void setle32(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

static void base64(const uint8_t *in, int len, char *out) {
    static const char *t = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (int i = 0; i < len; i += 3) {
        uint32_t v = in[i] << 16 | (i + 1 < len ? in[i + 1] << 8 : 0) | (i + 2 < len ? in[i + 2] : 0);
        *out++ = t[v >> 18 & 63]; *out++ = t[v >> 12 & 63];
        *out++ = i + 1 < len ? t[v >> 6 & 63] : '=';
        *out++ = i + 2 < len ? t[v & 63] : '=';
    }
    *out = 0;
}

/* A blob: big-endian magic and length, then the payload. */
static uint8_t *blob(uint32_t magic, const void *payload, uint32_t len, uint32_t *outLen) {
    uint8_t *b = malloc(8 + len);
    put32(b, magic); put32(b + 4, 8 + len);
    if (len) memcpy(b + 8, payload, len);
    *outLen = 8 + len;
    return b;
}

typedef void (*hash_fn)(const uint8_t *, size_t, uint8_t *);

/* The length of the code directory code_directory makes. */
static uint32_t cd_length(uint8_t hashSize, const char *ident, uint32_t codeLimit) {
    return 48 + strlen(ident) + 1 + (5 + (codeLimit + 4095) / 4096) * hashSize;
}

/* A version 0x20100 CodeDirectory over the first codeLimit bytes of file, with 4 KiB pages. */
static uint8_t *code_directory(hash_fn hash, uint8_t hashSize, uint8_t hashType, const char *ident, const uint8_t *file, uint32_t codeLimit,
                               const uint8_t *infoHash, const uint8_t *req, uint32_t reqLen, const char *resources, const uint8_t *ent, uint32_t entLen,
                               uint32_t *outLen) {
    const uint32_t nSpecial = 5, nCode = (codeLimit + 4095) / 4096, identLen = strlen(ident) + 1;
    const uint32_t hashOffset = 48 + identLen + nSpecial * hashSize, len = cd_length(hashSize, ident, codeLimit);
    uint8_t *cd = calloc(len, 1);
    put32(cd, 0xfade0c02); put32(cd + 4, len); put32(cd + 8, 0x20100); put32(cd + 12, 0x10000 /* runtime */);
    put32(cd + 16, hashOffset); put32(cd + 20, 48); put32(cd + 24, nSpecial); put32(cd + 28, nCode); put32(cd + 32, codeLimit);
    cd[36] = hashSize; cd[37] = hashType; cd[38] = 0; cd[39] = 12;
    memcpy(cd + 48, ident, identLen);
    uint8_t *slot = cd + hashOffset; /* special slot n is at slot - n * hashSize */
    if (infoHash) memcpy(slot - 1 * hashSize, infoHash, hashSize);
    hash(req, reqLen, slot - 2 * hashSize);
    if (resources) hash((const uint8_t *)resources, strlen(resources), slot - 3 * hashSize);
    hash(ent, entLen, slot - 5 * hashSize);
    for (uint32_t i = 0; i < nCode; i++) {
        uint32_t start = i * 4096, size = codeLimit - start < 4096 ? codeLimit - start : 4096;
        hash(file + start, size, slot + i * hashSize);
    }
    *outLen = len;
    return cd;
}

/*
 * Signs the Mach-O file machO in place. infoSHA256/infoSHA1 are the Info.plist hashes (or null),
 * codeResources the resource seal (or null). Returns 0, or -1 when the file can't be read or isn't
 * a thin 64-bit Mach-O, -2 when the callback made no signature, -3 when the header has no room for
 * the signature load command, -4 for an unknown CPU, -5 when the certificate file is missing.
 */
int sign_macho(const char *machO, const char *certPath, const char *password, const char *entitlements,
               const uint8_t *infoSHA256, const uint8_t *infoSHA1, const char *bundleID, const char *codeResources,
               const uint8_t *devCertSHA1, cms_callback callback) {
    (void)password; (void)devCertSHA1;
    FILE *certFile = fopen(certPath, "rb");
    if (!certFile) return -5;
    fclose(certFile);
    FILE *f = fopen(machO, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    uint8_t *file = malloc(size + 4096 + 16);
    if (size < 32 || fread(file, 1, size, f) != (size_t)size) { fclose(f); free(file); return -1; }
    fclose(f);
    if (le32(file) != 0xfeedfacf) { free(file); return -1; }
    const char *arch = le32(file + 4) == 0x01000007 ? "x86_64" : le32(file + 4) == 0x0100000c ? "arm64" : NULL;
    if (!arch) { free(file); return -4; }

    /* Find an earlier signature's load command, or add one in the padding after the load commands. */
    uint32_t ncmds = le32(file + 16), sizeofcmds = le32(file + 20), off = 32;
    uint8_t *lc = NULL;
    for (uint32_t i = 0; i < ncmds && off + 8 <= (uint32_t)size; i++, off += le32(file + off + 4))
        if (le32(file + off) == 0x1d) lc = file + off;
    uint32_t codeLimit;
    if (lc) {
        codeLimit = le32(lc + 8);
    } else {
        uint32_t end = 32 + sizeofcmds;
        for (uint32_t i = end; i < end + 16; i++)
            if (i >= (uint32_t)size || file[i]) { free(file); return -3; }
        lc = file + end;
        codeLimit = (size + 15) & ~15;
        memset(file + size, 0, codeLimit - size);
        setle32(lc, 0x1d); setle32(lc + 4, 16); setle32(lc + 8, codeLimit);
        setle32(file + 16, ncmds + 1); setle32(file + 20, sizeofcmds + 16);
    }

    const char *ident = bundleID ? bundleID : strrchr(machO, '/') ? strrchr(machO, '/') + 1 : machO;
    uint32_t reqLen, entLen, cd1Len, cd2Len;
    uint8_t reqPayload[4] = {0};
    uint8_t *req = blob(0xfade0c01, reqPayload, 4, &reqLen);
    uint8_t *ent = blob(0xfade7171, entitlements, strlen(entitlements), &entLen);
    /* The signature's size is in the hashed header, so room for it (with the CMS space) is fixed first. */
    int cmsSpace = 16384;
    const uint32_t reserved = 12 + 5 * 8 + cd_length(20, ident, codeLimit) + reqLen + entLen + cd_length(32, ident, codeLimit) + 8 + cmsSpace;
    setle32(lc + 12, reserved);
    uint8_t *cd1 = code_directory(sha1, 20, 1, ident, file, codeLimit, infoSHA1, req, reqLen, codeResources, ent, entLen, &cd1Len);
    uint8_t *cd2 = code_directory(sha256, 32, 2, ident, file, codeLimit, infoSHA256, req, reqLen, codeResources, ent, entLen, &cd2Len);

    /* The CDHashes plist: the hash of each code directory, SHA-256 ones truncated to 20 bytes. */
    uint8_t h1[20], h2[32];
    char b1[40], b2[40], plist[1024];
    sha1(cd1, cd1Len, h1); sha256(cd2, cd2Len, h2);
    base64(h1, 20, b1); base64(h2, 20, b2);
    int plistLen = snprintf(plist, sizeof plist,
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
        "<plist version=\"1.0\">\n<dict>\n\t<key>cdhashes</key>\n\t<array>\n\t\t<data>\n\t\t%s\n\t\t</data>\n\t\t<data>\n\t\t%s\n\t\t</data>\n"
        "\t</array>\n</dict>\n</plist>\n", b1, b2);

    uint8_t *cms = calloc(cmsSpace, 1);
    int cmsLen = callback(cd1, cd1Len, plist, plistLen, arch, cms, cmsSpace);
    int rc = -2;
    if (cmsLen > 0) {
        uint32_t wrapLen;
        uint8_t *wrap = blob(0xfade0b01, cms, cmsLen, &wrapLen);
        const uint32_t types[5] = {0, 2, 5, 0x1000, 0x10000};
        uint8_t *parts[5] = {cd1, req, ent, cd2, wrap};
        uint32_t lens[5] = {cd1Len, reqLen, entLen, cd2Len, wrapLen}, total = 12 + 5 * 8;
        for (int i = 0; i < 5; i++) total += lens[i];
        uint8_t *super = calloc(reserved, 1), *p = super + 12 + 5 * 8;
        put32(super, 0xfade0cc0); put32(super + 4, total); put32(super + 8, 5);
        for (int i = 0; i < 5; i++) {
            put32(super + 12 + 8 * i, types[i]); put32(super + 16 + 8 * i, p - super);
            memcpy(p, parts[i], lens[i]); p += lens[i];
        }
        f = fopen(machO, "wb");
        if (f && fwrite(file, 1, codeLimit, f) == codeLimit && fwrite(super, 1, reserved, f) == reserved) rc = 0; else rc = -1;
        if (f) fclose(f);
        free(super); free(wrap);
    }
    free(cms); free(cd1); free(cd2); free(req); free(ent); free(file);
    return rc;
}

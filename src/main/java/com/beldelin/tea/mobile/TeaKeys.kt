package com.beldelin.tea.mobile

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Crypto helpers: key derivation, signing, AES-GCM shard encryption and base64.
 */
object TeaKeys {

    /** 32-byte AES key for encrypting a single shard. */
    fun storageKey(seed: ByteArray): ByteArray =
        hmacSha512("tea:store:key".toByteArray(Charsets.UTF_8), seed).copyOfRange(0, 32)

    /** 32-byte HMAC identity key derived from [seed]. */
    fun identityKey(seed: ByteArray): ByteArray =
        hmacSha256("tea:identity".toByteArray(Charsets.UTF_8), seed)

    /** 16-char hex fingerprint of the identity key. */
    fun identityFingerprint(seed: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(identityKey(seed)).joinToString("") { "%02x".format(it) }.take(16)

    /** HMAC-SHA256 signature of [data] using the user's identity key, base64-encoded. */
    fun signData(seed: ByteArray, data: ByteArray): String =
        b64Encode(hmacSha256(identityKey(seed), data))

    /**
     * Verifies an HMAC-SHA256 signature. Returns true when [sigB64] matches [data].
     * Note: this verifies self-provenance (data was signed by a key derived from [seed]).
     * It is not asymmetric chain-of-custody verification.
     */
    fun verifyData(seed: ByteArray, data: ByteArray, sigB64: String): Boolean = try {
        // Any exception yields false instead of propagating.
        b64Encode(hmacSha256(identityKey(seed), data)) == sigB64
    } catch (_: Throwable) { false }

    /** Encrypts [data] with AES-GCM. Returns base64(iv ‖ ciphertext ‖ tag). */
    fun encryptShard(key: ByteArray, data: ByteArray): String {
        // A fresh random 12-byte IV per call, so equal shards encrypt differently; GCM must never
        // reuse an IV under one key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG * 8, iv))
        // Output is 12 IV bytes, ciphertext, then the 16-byte tag: a 10-byte shard gives 38 bytes,
        // 52 base64 characters.
        return b64Encode(iv + cipher.doFinal(data))
    }

    /** Decrypts `iv ‖ ciphertext ‖ tag`. Returns null if the key is wrong or the data is corrupt. */
    fun decryptShard(key: ByteArray, b64: String): ByteArray? = try {
        val combined = b64Decode(b64)
        // Input under 12 bytes makes copyOfRange throw, which surfaces as null.
        val iv = combined.copyOfRange(0, 12)
        val ctAndTag = combined.copyOfRange(12, combined.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG * 8, iv))
        // doFinal checks the tag; a wrong key or altered byte throws, and the call returns null.
        cipher.doFinal(ctAndTag)
    } catch (_: Throwable) { null }

    fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(key, "HmacSHA512")) }.doFinal(data)

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    fun b64Encode(data: ByteArray): String {
        val alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        val out = StringBuilder()
        var i = 0
        while (i < data.size) {
            val b0 = data[i].toInt() and 0xFF
            // -1 marks a byte past the end, so a final group of 1 or 2 bytes gets padding.
            val b1 = if (i + 1 < data.size) data[i + 1].toInt() and 0xFF else -1
            val b2 = if (i + 2 < data.size) data[i + 2].toInt() and 0xFF else -1
            out.append(alpha[b0 ushr 2])
            out.append(alpha[((b0 and 3) shl 4) or (if (b1 >= 0) b1 ushr 4 else 0)])
            // One trailing byte gives two characters plus "==", two give three plus "=".
            out.append(if (b1 >= 0) alpha[((b1 and 0xF) shl 2) or (if (b2 >= 0) b2 ushr 6 else 0)] else '=')
            out.append(if (b2 >= 0) alpha[b2 and 0x3F] else '=')
            i += 3
        }
        return out.toString()
    }

    fun b64Decode(s: String): ByteArray {
        val alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        // Padding and whitespace are dropped, so padded and unpadded input decode alike.
        val clean = s.filter { it != '=' }.filterNot { it.isWhitespace() }
        val out = ByteArrayOutputStream()
        var i = 0
        // A single leftover character holds under 8 bits and is ignored.
        while (i + 1 < clean.length) {
            val b0 = alpha.indexOf(clean[i])
            val b1 = alpha.indexOf(clean[i + 1])
            out.write((b0 shl 2) or (b1 ushr 4))
            if (i + 2 < clean.length) {
                val b2 = alpha.indexOf(clean[i + 2])
                out.write(((b1 and 0xF) shl 4) or (b2 ushr 2))
                if (i + 3 < clean.length) {
                    val b3 = alpha.indexOf(clean[i + 3])
                    out.write(((b2 and 3) shl 6) or b3)
                }
            }
            i += 4
        }
        return out.toByteArray()
    }

    /**
     * Tag length in bytes; GCMParameterSpec takes bits, hence the times 8.
     */
    private const val GCM_TAG = 16
}

/*
 * Implements BIP39 mnemonics locally. The English word list is read once from a raw resource and
 * cached. Entropy is turned into words by reading it, with SHA-256 checksum bits appended, as
 * 11-bit indices. Validation reverses that packing and recomputes the checksum. Seed derivation
 * runs PBKDF2-HMAC-SHA512, and the List overloads work without Android resources.
 */
package com.beldelin.tea.mobile

import android.content.Context
import com.beldelin.tea.mobile.fix.R
import java.io.InputStreamReader
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

/**
 * 纯本地 BIP39 助记词实现：生成、校验，以及 seed 派生（PBKDF2-HMAC-SHA512）。
 */
object Bip39 {

    // 英文词库（2048 词，来自 raw/bip39_english）。懒加载 + 缓存。
    @Volatile
    private var cachedWords: List<String>? = null
    /**
     * Returns the cache when it is set. Otherwise it needs a Context: a null ctx, a failed read or
     * a count other than 2048 makes require throw IllegalArgumentException. Blank lines and CR/LF
     * endings are dropped before counting.
     */
    private fun wordList(ctx: Context?): List<String> {
        cachedWords?.let { return it }
        val words = ctx?.let {
            runCatching {
                it.resources.openRawResource(R.raw.bip39_english).use { st ->
                    InputStreamReader(st, Charsets.UTF_8).buffered().readText()
                        .split('\n', '\r').map { ln -> ln.trim() }.filter { ln -> ln.isNotEmpty() }
                }
            }.getOrNull()
        }
        require(words != null && words.size == 2048) { "BIP39 wordlist corrupt" }
        cachedWords = words
        return words
    }

    /** 默认 256 位熵 → 24 词助记词 */
    fun generateMnemonic(ctx: Context, entropyBits: Int = 256): String {
        val words = wordList(ctx)
        // Uses entropyBits / 8 bytes of SecureRandom output; for example, 128 bits gives 16 bytes
        // and a 12-word phrase.
        val entropy = ByteArray(entropyBits / 8).also { SecureRandom().nextBytes(it) }
        return entropyToMnemonic(words, entropy)
    }

    fun entropyToMnemonic(ctx: Context, ent: ByteArray): String {
        val words = wordList(ctx)
        return entropyToMnemonic(words, ent)
    }

    fun entropyToMnemonic(list: List<String>, ent: ByteArray): String {
        val entBits = ent.size * 8
        // There is one checksum bit per 32 entropy bits. 256 bits gives 8 checksum bits, 264 in
        // total and 24 words; 128 gives 4, 132 and 12 words.
        val checksumBits = entBits / 32
        val totalBits = entBits + checksumBits
        val wordCount = totalBits / 11
        val checksum = MessageDigest.getInstance("SHA-256").digest(ent)
        val sb = StringBuilder()
        var bitIdx = 0
        for (w in 0 until wordCount) {
            var idx = 0
            for (b in 0 until 11) {
                idx = (idx shl 1) or bitAt(ent, checksum, bitIdx, entBits)
                bitIdx++
            }
            if (w > 0) sb.append(' ')
            sb.append(list[idx])
        }
        return sb.toString()
    }

    /**
     * Positions below entBits read the entropy, and later positions read the leading bits of the
     * digest. Both are read most-significant bit first within each byte.
     */
    private fun bitAt(ent: ByteArray, checksum: ByteArray, pos: Int, entBits: Int): Int {
        return if (pos < entBits) {
            (ent[pos / 8].toInt() ushr (7 - pos % 8)) and 1
        } else {
            val cp = pos - entBits
            (checksum[cp / 8].toInt() ushr (7 - cp % 8)) and 1
        }
    }

    /** 校验助记词合法性（长度 / 词表 / 校验和） */
    fun validate(ctx: Context, mnemonic: String): Boolean {
        return validate(wordList(ctx), mnemonic)
    }

    fun validate(list: List<String>, mnemonic: String): Boolean {
        val words = mnemonic.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Only the five BIP39 lengths are accepted, and any word not in the list also returns
        // false.
        if (words.size !in setOf(12, 15, 18, 21, 24)) return false
        val indices = IntArray(words.size)
        val indexOfWord = list.withIndex().associate { it.value to it.index }
        for (i in words.indices) {
            val idx = indexOfWord[words[i]] ?: return false
            indices[i] = idx
        }
        val totalBits = indices.size * 11
        val checksumBits = totalBits / 33
        val entBits = totalBits - checksumBits
        val ent = ByteArray(entBits / 8)
        var bitPos = 0
        for (v in indices) {
            for (shift in 10 downTo 0) {
                val bit = (v ushr shift) and 1
                // Bits past entBits are the checksum carried in the last word; they are skipped
                // here and compared below.
                if (bitPos < entBits) {
                    ent[bitPos / 8] = (ent[bitPos / 8].toInt() or (bit shl (7 - (bitPos % 8)))).toByte()
                }
                bitPos++
            }
        }
        val cs = MessageDigest.getInstance("SHA-256").digest(ent)
        var checksum = 0
        for (i in 0 until checksumBits) {
            checksum = (checksum shl 1) or ((cs[i / 8].toInt() ushr (7 - (i % 8))) and 1)
        }
        // The checksum occupies the low checksumBits of the final index, since it was appended
        // after the entropy.
        val expected = (indices.last()) and ((1 shl checksumBits) - 1)
        return checksum == expected
    }

    /** 助记词（+ 可选 passphrase）→ 512 位 seed（PBKDF2-HMAC-SHA512） */
    fun mnemonicToSeed(mnemonic: String, passphrase: String = ""): ByteArray {
        val password = mnemonic.toByteArray(Charsets.UTF_8)
        // The salt is the literal "mnemonic" followed by the passphrase. The mnemonic bytes are
        // used as given, so differing whitespace yields a different seed.
        val salt = ("mnemonic" + passphrase).toByteArray(Charsets.UTF_8)
        return pbkdf2HmacSha512(password, salt, 2048, 64)
    }

    fun pbkdf2HmacSha512(password: ByteArray, salt: ByteArray, iterations: Int, dkLen: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(password, "HmacSHA512"))
        val hLen = 64
        // This is ceiling division: 64 bytes needs one block, while 65 would need two, with the
        // second truncated on copy.
        val blocks = (dkLen + hLen - 1) / hLen
        val out = ByteArray(dkLen)
        val blockIndex = ByteArray(4)
        for (block in 1..blocks) {
            // Each block's first HMAC input is the salt followed by the 1-based block number as a
            // big-endian 32-bit integer.
            blockIndex[0] = (block ushr 24).toByte()
            blockIndex[1] = (block ushr 16).toByte()
            blockIndex[2] = (block ushr 8).toByte()
            blockIndex[3] = block.toByte()
            mac.update(salt)
            var u = mac.doFinal(blockIndex)
            val res = u.clone()
            // doFinal resets the Mac to its key, so each round hashes only the previous output,
            // and res accumulates the XOR of all rounds.
            for (i in 1 until iterations) {
                mac.reset()
                mac.update(u)
                u = mac.doFinal()
                for (j in res.indices) res[j] = (res[j].toInt() xor u[j].toInt()).toByte()
            }
            val offset = (block - 1) * hLen
            System.arraycopy(res, 0, out, offset, min(hLen, dkLen - offset))
        }
        return out
    }
}

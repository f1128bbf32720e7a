/*
 * Splits a byte array into shards with TeaShard, adds parity shards through TeaErasure, and
 * encrypts each shard with a key derived from a BIP39 mnemonic seed, producing a JSON list of
 * slices. Restoring reverses this. Each slice is decrypted and kept only if the SHA-256 of its
 * plaintext matches its recorded subHash. It is then placed by sliceIdx, and TeaErasure rebuilds
 * any missing data shards when enough slices survive. The data shards are concatenated and trimmed
 * to the original size. Because pack and restoreFromFetch derive parity the same way, only the
 * data shard count and original size need to travel with the slices.
 */
package com.beldelin.tea.mobile

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * TeaDfs - distributed file system packaging.
 */
object TeaDfs {
    /**
     * Result of pack. restore reads dataCount, parityCount and originalSize from it but takes the
     * slice array as a separate argument.
     */
    data class Pkg(
        val rootHash: String,
        val slices: JSONArray,
        val dataCount: Int,
        val parityCount: Int,
        val originalSize: Int
    )

    /**
     * Parity is a third of the data shard count, clamped to 1..8: 10 data shards give 3, 2
     * give 1 (0 raised), 30 give 8 (10 capped). pack and restoreFromFetch both use it.
     */
    private fun parityFor(dataCount: Int) = (dataCount / 3).coerceIn(1, 8)

    // 封装文件
    suspend fun pack(bytes: ByteArray, mnemonic: String): Pkg? = withContext(Dispatchers.Default) {
        /**
         * If TeaShard.shard returns null, pack returns null and nothing is encrypted.
         */
        val shardResult = TeaShard.shard(bytes) ?: return@withContext null
        val (rootHash, dataCount, shards) = shardResult

        /**
         * This key derivation must match the restore paths exactly, or every decrypted slice fails
         * its hash check and is discarded.
         */
        val seedBytes = Bip39.mnemonicToSeed(mnemonic, "")
        val aesKey = TeaKeys.storageKey(seedBytes)
        val parityCount = parityFor(dataCount)

        // RS编码：生成数据分片 + 奇偶校验分片
        val allShards = TeaErasure.encode(dataCount, parityCount, shards)

        val slicesJson = JSONArray()
        /**
         * idx becomes sliceIdx, and restore treats indices below dataCount as data shards, so the
         * order returned by encode is what gets recorded.
         */
        allShards.forEachIndexed { idx, shardData ->
            val subHash = TeaShard.sha256(shardData)
            val encryptedStr = TeaKeys.encryptShard(aesKey, shardData)
            slicesJson.put(JSONObject().apply {
                put("sliceIdx", idx)
                put("subHash", subHash)
                put("encrypted", encryptedStr)
                put("size", shardData.size)
            })
        }

        /**
         * originalSize is the unpadded input length, which restore uses to trim the concatenated
         * shards.
         */
        Pkg(rootHash, slicesJson, dataCount, parityCount, bytes.size)
    }

    // 恢复文件
    suspend fun restore(pkg: Pkg, mnemonic: String, slicesJSON: JSONArray): ByteArray? =
        withContext(Dispatchers.Default) {
            restoreSlices(pkg.rootHash, mnemonic, pkg.dataCount, pkg.parityCount, pkg.originalSize, slicesJSON)
        }

    // restoreFromFetch：接收原始分片参数
    suspend fun restoreFromFetch(
        slicesJSON: JSONArray,
        mnemonic: String,
        count: Int,       // 原始分片数（dataCount）
        origSize: Int     // 原始文件大小
    ): ByteArray? = withContext(Dispatchers.Default) {
        // An empty slice array or a non-positive count returns null before any key derivation.
        if (slicesJSON.length() == 0 || count <= 0) return@withContext null

        // 按 pack 相同规则从 count 计算 parity
        // Absent slices therefore do not change the geometry.
        val parity = parityFor(count)

        val seedBytes = Bip39.mnemonicToSeed(mnemonic, "")
        val aesKey = TeaKeys.storageKey(seedBytes)
        // For example, count 10 gives parity 3 and 13 slots.
        val totalShards = count + parity
        val allSlots = arrayOfNulls<ByteArray>(totalShards)
        var validCount = 0

        for (i in 0 until slicesJSON.length()) {
            val item = slicesJSON.optJSONObject(i) ?: continue
            val si = item.optInt("sliceIdx", -1)
            val enc = item.optString("encrypted", "")
            val fetchedHash = item.optString("subHash", "")
            // Entries are skipped if the index is out of range, the ciphertext is blank,
            // decryption fails or the hash does not match.
            if (si in 0 until totalShards && enc.isNotBlank()) {
                val decrypted = TeaKeys.decryptShard(aesKey, enc)
                if (decrypted != null && TeaShard.sha256(decrypted) == fetchedHash) {
                    allSlots[si] = decrypted
                    validCount++
                }
            }
        }

        // At least count verified slices are required, so with 10 data and 3 parity shards, up to
        // 3 may be lost.
        if (validCount < count) return@withContext null

        // RS恢复：如果有缺失的数据分片，用RS算法修复
        val dataPresent = (0 until count).count { allSlots[it] != null }
        // When every data shard arrived intact, recovery is skipped and they are used directly.
        val dataShards = if (dataPresent == count) {
            (0 until count).map { allSlots[it]!! }
        } else {
            TeaErasure.recover(count, parity, allSlots.toList())
        }

        val output = ByteArrayOutputStream()
        for (i in 0 until count) output.write(dataShards[i])
        val result = output.toByteArray()
        // The result is trimmed only when origSize is positive and no larger than the result;
        // otherwise the padded bytes are returned as they are.
        if (origSize > 0 && result.size >= origSize) result.copyOf(origSize) else result
    }

    /**
     * Uses the same decode and verify loop as restoreFromFetch, but takes parity from the caller
     * instead of computing it.
     */
    private suspend fun restoreSlices(
        rootHash: String,
        mnemonic: String,
        count: Int,
        parity: Int,
        originalSize: Int,
        slicesJSON: JSONArray
    ): ByteArray? {
        val seedBytes = Bip39.mnemonicToSeed(mnemonic, "")
        val aesKey = TeaKeys.storageKey(seedBytes)
        val totalShards = count + parity
        val allSlots = arrayOfNulls<ByteArray>(totalShards)
        var validCount = 0
        for (i in 0 until slicesJSON.length()) {
            val item = slicesJSON.optJSONObject(i) ?: continue
            val si = item.optInt("sliceIdx", -1)
            val enc = item.optString("encrypted", "")
            val fetchedHash = item.optString("subHash", "")
            if (si in 0 until totalShards && enc.isNotBlank()) {
                val decrypted = TeaKeys.decryptShard(aesKey, enc)
                if (decrypted != null && TeaShard.sha256(decrypted) == fetchedHash) {
                    allSlots[si] = decrypted
                    validCount++
                }
            }
        }
        if (validCount < count) return null

        // RS恢复
        val dataPresent = (0 until count).count { allSlots[it] != null }
        val dataShards = if (dataPresent == count) {
            (0 until count).map { allSlots[it]!! }
        } else {
            TeaErasure.recover(count, parity, allSlots.toList())
        }

        val output = java.io.ByteArrayOutputStream()
        for (i in 0 until count) output.write(dataShards[i])
        val result = output.toByteArray()
        // Unlike restoreFromFetch, originalSize is not checked for being positive, so a value of 0
        // yields an empty array.
        return if (result.size >= originalSize) result.copyOf(originalSize) else result
    }
}

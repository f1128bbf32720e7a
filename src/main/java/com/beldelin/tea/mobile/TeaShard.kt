/*
 * Splits a byte array into indexed pieces, each with a SHA-256 hex hash, and makes a root hash
 * from those piece hashes. It can also reassemble pieces after checking them against that root.
 * shard chooses a piece size aimed at about 128 pieces, with each piece capped at 1 MiB, and
 * hashes every chunk. rebuild orders the pieces by index, checks each piece hash, recomputes the
 * root and returns null on any mismatch.
 */
package com.beldelin.tea.mobile

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

object TeaShard {
    /**
     * Equality and hashing use only index and hash, never data.
     */
    data class Piece(val index: Int, val hash: String, val data: ByteArray) {
        override fun equals(other: Any?): Boolean =
            other is Piece && other.index == index && other.hash == hash
        override fun hashCode(): Int = index
    }

    const val TARGET_SHARDS = 128
    const val MAX_SHARDS = 1000

    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") {
            "%02x".format(it)
        }

    fun shard(bytes: ByteArray): Triple<String, Int, List<Piece>>? {
        if (bytes.isEmpty()) return null
        // Ceiling division: for 1000 bytes the size is 8 and the count is 125.
        var shardSize = ((bytes.size.toLong() + TARGET_SHARDS - 1) / TARGET_SHARDS).toInt().coerceAtLeast(1)
        var shardCount = ((bytes.size.toLong() + shardSize - 1) / shardSize).toInt()
        if (shardCount > MAX_SHARDS) {
            shardSize = ((bytes.size.toLong() + MAX_SHARDS - 1) / MAX_SHARDS).toInt()
            shardCount = ((bytes.size.toLong() + shardSize - 1) / shardSize).toInt()
        }
        // Because of the 1 MiB cap, inputs above 128 MiB get more than 128 pieces, so the count is
        // recomputed.
        shardSize = shardSize.coerceAtMost(1 shl 20)
        shardCount = ((bytes.size.toLong() + shardSize - 1) / shardSize).toInt()

        val pieces = ArrayList<Piece>(shardCount)
        var off = 0
        var idx = 0
        while (idx < shardCount) {
            val end = minOf(off + shardSize, bytes.size)
            val chunk = bytes.copyOfRange(off, end)
            pieces += Piece(idx, sha256(chunk), chunk)
            off = end
            idx++
        }
        // Root hash is the SHA-256 of all piece hashes concatenated in order.
        val root = sha256(pieces.joinToString("") { it.hash }.toByteArray())
        return Triple(root, shardCount, pieces)
    }

    fun rebuild(expectedRoot: String, pieces: List<Piece>): ByteArray? {
        if (pieces.isEmpty()) return null
        val sorted = pieces.sortedBy { it.index }
        val out = ByteArrayOutputStream()
        sorted.forEach {
            if (sha256(it.data) != it.hash) return null
            out.write(it.data)
        }
        // Missing or extra pieces change the concatenated hash string, so this root no longer
        // matches the expected one.
        val root = sha256(sorted.joinToString("") { it.hash }.toByteArray())
        if (root != expectedRoot) return null
        return out.toByteArray()
    }
}

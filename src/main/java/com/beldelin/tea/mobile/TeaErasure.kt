package com.beldelin.tea.mobile

import com.beldelin.tea.mobile.fix.ReedSolomonAlgebra
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reed–Solomon erasure coding over shard pieces.
 */
object TeaErasure {

    /** Pads the K data pieces to a common size and Reed–Solomon encodes them with M parity shards. */
    suspend fun encode(
        k: Int,
        m: Int,
        dataPieces: List<TeaShard.Piece>
    ): List<ByteArray> = withContext(Dispatchers.Default) {
        // No pieces means nothing to encode, so an empty list returns before the encoder runs.
        val maxSize = dataPieces.maxOfOrNull { it.data.size } ?: return@withContext emptyList()
        // Pieces are zero-filled to the longest, e.g. 3 and 5 bytes both become 5; at least 1 so
        // all-empty pieces still pad.
        val padded = dataPieces.map { pad(it.data, maxSize.coerceAtLeast(1)) }
        ReedSolomonAlgebra.encode(k, m, padded.toTypedArray()).toList()
    }

    /** Recovers shards from the K + M shard slots (data + parity). */
    suspend fun recover(
        k: Int,
        m: Int,
        present: List<ByteArray?>
    ): List<ByteArray> = withContext(Dispatchers.Default) {
        // Slot count must equal k + m exactly, else IllegalArgumentException.
        require(present.size == k + m)
        ReedSolomonAlgebra.recover(k, m, present.toTypedArray()).toList()
    }

    /**
     * Encodes [pieces] with [parityCount] parity shards, clamped to the range 1..pieces.size.
     */
    suspend fun makeRedundant(pieces: List<TeaShard.Piece>, parityCount: Int): List<ByteArray> {
        val k = pieces.size
        // With no pieces the range 1..0 is empty and coerceIn throws IllegalArgumentException.
        val m = parityCount.coerceIn(1, k)
        return encode(k, m, pieces)
    }

    private fun pad(b: ByteArray, size: Int): ByteArray {
        if (b.size == size) return b
        return ByteArray(size).also { System.arraycopy(b, 0, it, 0, b.size) }
    }

    /**
     * After recovery, trims each recovered data shard back to its original stored size.
     */
    fun trim(dataPieces: List<ByteArray>, origPieces: List<TeaShard.Piece>): List<ByteArray> =
        dataPieces.mapIndexed { idx, bytes ->
            val origSize = if (idx < origPieces.size) origPieces[idx].data.size else bytes.size
            if (bytes.size > origSize) bytes.copyOfRange(0, origSize) else bytes
        }
}

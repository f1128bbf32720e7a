/*
 * Encodes and recovers byte blocks with Reed-Solomon erasure coding over GF(2^8), using log and
 * antilog tables that the init block fills before any call. makeMatrix builds a generator matrix:
 * its first K rows are the identity and its last M rows are Vandermonde rows. encode multiplies
 * the data blocks by the parity rows one byte column at a time. recover takes the first K present
 * blocks and, for each byte column, solves the K×K system with gauss to rebuild the data blocks.
 * Blocks are zero-padded to the longest length, and the original lengths are not kept.
 */
package com.beldelin.tea.mobile.fix

/**
 * 极简里德-所罗门(RS)码 —— GF(2^8) + 范德蒙编码 + 高斯消元解码。
 *
 * 编码：data/parity 块按 GF(2^8)（本原多项式 0x11D）线性组合；恢复时从任意 K 块联立方程反解。
 */
internal object ReedSolomonAlgebra {
    private const val PRIM = 0x11D
    /**
     * Sized 512 so that LOG[a]+LOG[b], at most 254+254=508, indexes EXP directly without reducing
     * mod 255.
     */
    private val EXP = IntArray(512)
    private val LOG = IntArray(256)

    /**
     * Steps through powers of 2. Shifting left multiplies by x, and a set bit 8 is reduced by XOR
     * with 0x11D; for example 0x80 becomes 0x100, then 0x1D.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x
            LOG[x] = i
            x = (x shl 1)
            if ((x and 0x100) != 0) x = x xor PRIM
            x = x and 0xFF
        }
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }

    fun gmul(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]

    /**
     * Uses a^-1 = g^(255-log a); for example ginv(1) = EXP[255] = EXP[0] = 1, and zero has no
     * inverse, so it returns 0.
     */
    fun ginv(a: Int): Int = if (a == 0) 0 else EXP[255 - LOG[a]]

    private fun vandPow(x: Int, j: Int): Int {
        var r = 1
        for (i in 0 until j) r = gmul(r, x)
        return r
    }

    /** (K+M) xK 生成矩阵：上 K 行是单位阵，下 M 行第 row 行取 x=row+2 的 Vandermonde 行 (x^0..x^(K-1))。 */
    internal fun makeMatrix(k: Int, m: Int): Array<IntArray> {
        val out = Array(k + m) { IntArray(k) }
        for (i in 0 until k) out[i][i] = 1
        for (row in 0 until m) {
            // Parity row r uses x = r+2, so the first parity row is 1, 2, 4, … across the data
            // columns.
            val x = row + 2
            for (j in 0 until k) out[k + row][j] = vandPow(x, j)
        }
        return out
    }

    /** data = K 个数据块；返回 K + M 块，前 K 个等于原始 data（按最长块补零）。 */
    fun encode(k: Int, m: Int, data: Array<ByteArray>): Array<ByteArray> {
        require(k > 0 && data.size == k)
        val len = data.maxOf { it.size }.coerceAtLeast(1)
        val mat = makeMatrix(k, m)
        val out = Array(k + m) { ByteArray(len) }
        for (i in 0 until k) data[i].copyInto(out[i])
        for (i in 0 until m) {
            val coef = mat[k + i]
            for (col in 0 until len) {
                var acc = 0
                for (j in 0 until k) {
                    // Addition in GF(2^8) is XOR; with k=2 and row (1,2), data bytes 3 and 5 give
                    // 3 xor gmul(2,5) = 3 xor 10 = 9.
                    acc = acc xor gmul(coef[j], out[j][col].toInt() and 0xFF)
                }
                out[k + i][col] = acc.toByte()
            }
        }
        return out
    }

    /** present[i]=null 表示缺失块。从任意 K 个非空块 高斯消元恢复出原 K 块。 */
    fun recover(k: Int, m: Int, present: Array<ByteArray?>): Array<ByteArray> {
        val n = k + m
        val mat = makeMatrix(k, m)
        // If every entry is null, maxOf throws; present must also hold K+M entries.
        val len = present.filterNotNull().maxOf { it.size }.coerceAtLeast(1)
        val idxs = ArrayList<Int>(k)
        for (i in 0 until n) if (present[i] != null) idxs.add(i)
        require(idxs.size >= k) { "too few blocks: ${idxs.size}<$k" }
        // Only the first K present blocks are used, which favours data blocks because they come
        // first.
        val pick = idxs.subList(0, k)
        val out = Array(k) { ByteArray(len) }
        for (col in 0 until len) {
            val a = Array(k) { IntArray(k) }
            val b = IntArray(k)
            for (i in 0 until k) {
                val idx = pick[i]
                for (j in 0 until k) a[i][j] = mat[idx][j]
                // Present blocks must all be as long as len, as encode produces them; a shorter
                // block makes this index out of range.
                b[i] = present[idx]!![col].toInt() and 0xFF
            }
            val x = gauss(a, b, k)
            for (i in 0 until k) out[i][col] = x[i].toByte()
        }
        return out
    }

    /** 求解 A*x=b（在 GF(2^8) 上）。A 是 k xk 元矩阵。 */
    private fun gauss(mat: Array<IntArray>, b0: IntArray, k: Int): IntArray {
        // Works on copies, so the caller's matrix and vector stay unchanged.
        val a = Array(k) { mat[it].copyOf() }
        val b = b0.copyOf()
        var r = 0
        for (c in 0 until k) {
            var pr = r
            // A column with no nonzero entry at or below r is skipped, and r does not advance.
            while (pr < k && a[pr][c] == 0) pr++
            if (pr >= k) continue
            val t = a[r]; a[r] = a[pr]; a[pr] = t
            val tv = b[r]; b[r] = b[pr]; b[pr] = tv
            val inv = ginv(a[r][c])
            for (j in c until k) a[r][j] = gmul(a[r][j], inv)
            b[r] = gmul(b[r], inv)
            // This is Gauss-Jordan elimination: every other row gets row_i ^= f·row_r, so b ends
            // up holding the solution.
            for (i in 0 until k) {
                if (i == r) continue
                val f = a[i][c]
                if (f == 0) continue
                for (j in c until k) a[i][j] = a[i][j] xor gmul(f, a[r][j])
                b[i] = b[i] xor gmul(f, b[r])
            }
            r++
        }
        return b
    }
}

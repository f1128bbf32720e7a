/*
 * Backs up every file under a local space directory as an individually encrypted shard named by
 * its content hash, and restores or checks those shards from a mnemonic. A JSON index in the
 * backup directory maps each relative path to its hash, size and timestamp. backupIncrementalFiles
 * reads the index, encrypts only files whose hash differs from the indexed one, and writes the
 * index back once after the walk. restoreAllFiles and canUnlockFiles derive the storage key from
 * the mnemonic's seed, decrypt the shards listed in the index and accept a result only when its
 * hash matches the shard name.
 */
package com.beldelin.tea.mobile

import android.content.Context
import java.io.File
import kotlin.io.readBytes
import kotlin.io.readText
import kotlin.io.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 碎片指纹增量备份
 * - 每个文件按 SHA256 为名存一份「存储密钥」加密的副本（碎片级存储）
 * - 重复备份：内容未变则跳过，只备份新文件/变更
 * - 解密：用户输入助记词 ⇒ 存储密钥 ⇒ 逐文件解密还原
 */
object TeaBackup {

    private const val ENC_EXT = ".enc"

    fun spaceRoot(ctx: Context): File = LocalSpace.root(ctx)
    /**
     * The directory is created on each call, so callers can write into it directly.
     */
    fun backupDir(ctx: Context): File =
        File(ctx.filesDir, "tea_backup").apply { mkdirs() }

    private fun indexFile(backupRoot: File) = File(backupRoot, "index.json")
    /** 索引：relPath → {hash, relPath, size, ts} */
    fun loadIndex(backupRoot: File): MutableMap<String, JSONObject> {
        // A missing or malformed index gives an empty map; parsing stops at the first bad element
        // and keeps the entries read before it, entries with a blank hash are dropped, and a
        // repeated relPath keeps the later entry.
        val m = mutableMapOf<String, JSONObject>()
        runCatching {
            val a = JSONArray(indexFile(backupRoot).readText())
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i)
                val h = o.optString("hash")
                if (h.isNotBlank()) m[o.optString("relPath")] = o
            }
        }
        return m
    }
    private fun saveIndex(backupRoot: File, m: Map<String, JSONObject>) {
        val a = JSONArray()
        // Only values are written; each entry carries its own relPath, which loadIndex uses to
        // rebuild the keys.
        m.values.forEach { a.put(it) }
        indexFile(backupRoot).writeText(a.toString())
    }

    suspend fun backupIncremental(ctx: Context, seed: ByteArray): Int =
        backupIncrementalFiles(spaceRoot(ctx), backupDir(ctx), seed)

    /** 增量备份：只备份新/变更文件，返回新备份数量 */
    suspend fun backupIncrementalFiles(spaceRoot: File, backupRoot: File, seed: ByteArray): Int =
        withContext(Dispatchers.IO) {
        // With no space directory, the index is left untouched and zero is reported.
        if (!spaceRoot.exists()) return@withContext 0
        backupRoot.mkdirs()
        val sk = TeaKeys.storageKey(seed)
        val index = loadIndex(backupRoot)
        var added = 0
        // Each file is handled in its own runCatching, so an unreadable file or failed write skips
        // only that file.
        spaceRoot.walkTopDown().filter { it.isFile }.forEach { f ->
            runCatching {
                val bytes = f.readBytes()
                val h = TeaShard.sha256(bytes)
                val rel = relative(spaceRoot, f)
                // 未变则跳过；新文件或内容变了则备份并更新索引
                val existed = index[rel]
                // Example: if a.txt is indexed with hash H1 and now hashes to H2, it is
                // re-encrypted to H2.enc and its entry is replaced, while H1.enc stays on disk.
                if (existed == null || existed.optString("hash") != h) {
                    // 碎片级：每文件单独加密为一个碎片
                    val encrypted = TeaKeys.encryptShard(sk, bytes)
                    // Identical contents at two paths share one shard file name, and that file is
                    // rewritten for each path.
                    File(backupRoot, h + ENC_EXT).writeText(encrypted)
                    index[rel] = JSONObject().apply {
                        put("hash", h); put("relPath", rel)
                        put("size", f.length()); put("ts", System.currentTimeMillis())
                    }
                    added++
                }
            }
        }
        // The index is saved only after the whole walk; if the walk aborts, shards already written
        // are not in the index and are encrypted again on the next run.
        saveIndex(backupRoot, index)
        added
    }

    /** 列出已备份碎片（按时间倒序） */
    fun listBackedUp(backupRoot: File): List<JSONObject> =
        loadIndex(backupRoot).values.sortedByDescending { it.optLong("ts", 0) }

    /** 用户输入助记词解密并还原全部碎片到空间根目录，返回成功数 */
    suspend fun restoreAll(ctx: Context, mnemonic: String): Int =
        restoreAllFiles(spaceRoot(ctx), backupDir(ctx), mnemonic)

    suspend fun restoreAllFiles(spaceRoot: File, backupRoot: File, mnemonic: String): Int = withContext(Dispatchers.IO) {
        // The mnemonic is turned into a seed with an empty passphrase; it must yield the seed
        // given to backupIncrementalFiles for the shards to decrypt.
        val seed = Bip39.mnemonicToSeed(mnemonic, "")
        val sk = TeaKeys.storageKey(seed)
        val index = loadIndex(backupRoot)
        var ok = 0
        index.values.forEach { meta ->
            runCatching {
                val h = meta.optString("hash")
                val f = File(backupRoot, h + ENC_EXT)
                // A missing shard or failed decryption skips that entry without counting it.
                if (!f.exists()) return@runCatching
                val plain = TeaKeys.decryptShard(sk, f.readText()) ?: return@runCatching
                // 校验指纹与还原
                if (TeaShard.sha256(plain) == h) {
                    val rel = meta.optString("relPath")
                    val outFile = File(spaceRoot, rel)
                    outFile.parentFile?.mkdirs()
                    outFile.writeBytes(plain); ok++
                }
            }
        }
        ok
    }

    /** 解密验证（不落盘）：是否至少有一个碎片能解密出与指纹一致的内容 */
    fun canUnlock(ctx: Context, mnemonic: String): Boolean =
        canUnlockFiles(backupDir(ctx), mnemonic)

    /**
     * File reads run on the calling thread, unlike in the suspend functions; any stops at the
     * first shard that decrypts and hashes correctly, and an empty index gives false.
     */
    fun canUnlockFiles(backupRoot: File, mnemonic: String): Boolean {
        val seed = Bip39.mnemonicToSeed(mnemonic, "")
        val sk = TeaKeys.storageKey(seed)
        val index = loadIndex(backupRoot)
        return index.values.any { meta ->
            runCatching {
                val h = meta.optString("hash")
                val f = File(backupRoot, h + ENC_EXT)
                if (!f.exists()) return@runCatching false
                val plain = TeaKeys.decryptShard(sk, f.readText()) ?: return@runCatching false
                TeaShard.sha256(plain) == h
            }.getOrDefault(false)
        }
    }

    /**
     * Strips the root path and any leading separators: root /s and file /s/a/b.txt give a/b.txt.
     */
    private fun relative(root: File, f: File): String {
        val r = root.absolutePath
        val a = f.absolutePath
        return a.removePrefix(r).trimStart('\\', '/')
    }
}

/*
 * Stores media bytes under filesDir/tea_space in image, video or file subdirectories, naming each
 * file by the SHA-256 hex of its content plus an extension. save returns the kind/name path that
 * fileOf resolves, and fromHash reports which subdirectory holds the given content.
 */
package com.beldelin.tea.mobile

import android.content.Context

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地空間：媒資檔案按 hash 存、按 kind 分子目錄。
 * 命名 = `{sha256}.{ext}`。
 */
object LocalSpace {

    fun root(ctx: Context): File = File(ctx.filesDir, "tea_space")

    /**
     * Matching ignores case, and any other kind falls back to image.
     */
    private fun sub(kind: String): String = when (kind.lowercase()) {
        "video" -> "video"
        "file" -> "file"
        else -> "image"
    }

    fun dir(ctx: Context, kind: String): File = File(root(ctx), sub(kind)).apply { if (!exists()) mkdirs() }

    /**
     * %02x formats a negative Byte as unsigned, so -1 becomes ff.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** 存位元組，回 kind 子目錄/檔名；已存在或失敗則回 null。 */
    suspend fun save(ctx: Context, kind: String, bytes: ByteArray, name: String): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val s = sub(kind)
                val hash = sha256(bytes)
                // For example, 'a.jpeg' gives 'jpeg', 'a.verylongext' gives 'verylo', and a name
                // with no dot gives 'bin'.
                val ext = name.substringAfterLast('.', "").take(6).ifBlank { "bin" }
                val fname = "$hash.$ext"
                val f = File(dir(ctx, s), fname)
                // Content that is already stored returns null, the same result as a caught
                // failure.
                if (f.exists()) {
                    null
                } else {
                    f.writeBytes(bytes)
                    "$s/$fname"
                }
            }.getOrNull()
        }

    /** 由 hash 反查本地檔所在的類型子目錄（先試 image）。 */
    fun fromHash(ctx: Context, bytes: ByteArray): String? {
        val h = sha256(bytes)
        if (File(dir(ctx, "image"), "$h.jpg").exists()) return sub("image")
        for (k in listOf("image", "video", "file")) {
            // The prefix match accepts any extension, and the function returns the subdirectory
            // name, not the file.
            dir(ctx, k).listFiles()?.firstOrNull { it.name.startsWith(h) }?.let { return sub(k) }
        }
        return null
    }

    /** 用相對路徑（`kind/file.ext`）取本地檔；不存在回 null。 */
    fun fileOf(ctx: Context, relOrName: String): File? {
        return try {
            File(root(ctx), relOrName).takeIf { it.exists() }
        } catch (_: Exception) {
            null
        }
    }

    /** 由 URL 末段取檔名；空白或含 ".." 時改用時間戳命名。 */
    fun nameFromUrl(url: String): String {
        val last = url.substringBefore('?').substringAfterLast('/').trim()
        // For example, '.../b.png?x=1' gives 'b.png'.
        return if (last.isBlank() || last.contains("..")) "file_${System.currentTimeMillis()}" else last
    }
}

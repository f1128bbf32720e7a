/*
 * Turns file-message data into something that can be shown and opened. resolve picks a URL from
 * the media field or the message text, and abs makes relative paths absolute against a fixed https
 * host. label builds an icon plus a shortened name, and open launches MediaViewerActivity with the
 * absolute URL and its last path segment. Open is a click listener that defers to open, using the
 * clicked view's context when none was given.
 */
package com.beldelin.tea.mobile.media

import android.content.Context
import android.content.Intent
import android.view.View

import org.json.JSONObject

/**
 * 文件消息：生成带类型图标的文件名文本，解析文件 URL，并在内置 MediaViewerActivity 中打开。
 */
object MsgFileLabel {

    /**
     * 解析文件 URL: mediaUrl 优先; 否则从 text(可能是 JSON {url:...} 或直链) 抠。
     */
    @JvmStatic
    fun resolve(mediaUrl: String?, text: String?): String {
        val md = mediaUrl?.trim() ?: ""
        // The literal string "null" counts as missing, the same as blank.
        if (md.isNotEmpty() && md != "null") return md
        val t = (text ?: "").trim()
        if (t.isEmpty() || t == "null") return ""
        try {
            // JSON text is searched in key order and the first non-empty value wins; invalid JSON
            // falls through, and the trimmed text itself is returned.
            if (t.startsWith("{")) {
                val j = JSONObject(t)
                for (k in arrayOf("url","mediaUrl","media_url","fileUrl","file_url","src","path","name")) {
                    val v = j.optString(k, "")
                    if (v.isNotEmpty() && v != "null") return v
                }
            }
        } catch (e: Throwable) {}
        // 直链/路径及其他文本都原样返回
        if (t.startsWith("http") || t.startsWith("/")) return t
        return t
    }

    /** 相对路径补服务器 host，http(s) 原样保留。 */
    @JvmStatic
    fun abs(u: String?): String {
        val s = u?.trim() ?: ""
        if (s.isEmpty()) return s
        if (s.startsWith("http://") || s.startsWith("https://")) return s
        // Adds a leading slash when it is absent, so "files/a.pdf" becomes the host plus
        // "/files/a.pdf".
        return "https://app.example" + (if (s.startsWith("/")) s else "/$s")
    }

    /** 打开文件：启动内置 MediaViewerActivity，传入完整 url 与文件名。 */
    @JvmStatic
    fun open(ctx: Context?, url: String?) {
        ctx ?: return
        if (url.isNullOrEmpty()) return
        try {
            val u = abs(url)
            val i = Intent()
            i.setClassName(ctx.packageName,
                "com.beldelin.tea.mobile.media.MediaViewerActivity")
            // Required because ctx may be a non-Activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.putExtra("url", u)
            // The name is the last path segment with the query removed.
            i.putExtra("name", u.split("?").first().substringAfterLast("/"))
            ctx.startActivity(i)
        } catch (e: Throwable) {}
    }

    @JvmStatic
    fun label(urlOrName: String?): String {
        val s = (urlOrName ?: "").trim()
        if (s.isEmpty()) return "📄 文件"
        val withoutQuery = s.split("?").first().split("#").first()
        val u = withoutQuery.substringAfterLast("/")
        // A trailing slash leaves an empty segment, so the whole query-free string is used
        // instead.
        val name = if (u.isNotEmpty()) u else withoutQuery
        val ext = name.substringAfterLast('.', "").lowercase()
        val icon = when (ext) {
            "pdf" -> "📕"
            "doc","docx","rtf","odt" -> "📘"
            "xls","xlsx","csv","ods" -> "📗"
            "ppt","pptx","odp" -> "📙"
            "txt","md","json","log","xml" -> "📝"
            "zip","rar","7z","tar","gz" -> "🗜"
            "mp3","wav","aac","ogg","m4a","flac","wma","opus" -> "🎵"
            "mp4","mkv","avi","mov","webm","m4v","3gp" -> "🎬"
            "jpg","jpeg","png","gif","webp","bmp" -> "🖼"
            else -> "📄"
        }
        // Names over 22 characters become the first 10 plus "…" plus the last 9, 20 characters in
        // all, keeping the extension visible.
        val disp = if (name.length > 22) name.take(10) + "…" + name.takeLast(9) else name
        return "$icon $disp"
    }

    /** 点击打开文件；未给 ctx 时用被点击 View 的 context。 */
    class Open(private val ctx: Context?, private val url: String?) : View.OnClickListener {
        override fun onClick(v: View?) {
            MsgFileLabel.open(ctx ?: v?.context, url)
        }
    }
}

/*
 * Finds the first http or https URL in text with one regex and starts the embedded web view
 * activity for it by class name. The attach helpers resolve the URL once, when they are called,
 * and bind it to a click listener.
 */
package com.beldelin.tea.mobile.web

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

/**
 * 通用网页链接 helper：从任意文本里抓第一个 http(s) URL，让所有关联网址都能点开内嵌 WebView。
 * 用法：
 *   WebLink.attach(textView, text)   // 点击后打开 text 里的首个 URL
 *   WebLink.open(ctx, url)           // 直接打开
 */
object WebLink {

    /**
     * A match runs until whitespace, a quote, a closing bracket or one of the listed Chinese or
     * ASCII punctuation marks, so a trailing 、，。； stays out of the URL.
     */
    private val re = Regex("""https?://[^\s、，。；;）)\]】'"]+""")

    /** 提取文本里的第一个 URL；没有则返回 null */
    @JvmStatic
    fun firstUrl(text: String?): String? {
        if (text.isNullOrEmpty()) return null
        return re.find(text)?.value
    }

    /** 用内嵌 WebView 打开网页 */
    @JvmStatic
    fun open(ctx: Context?, url: String?) {
        if (ctx == null || url.isNullOrEmpty()) return
        try {
            val it = Intent()
            it.setClassName(ctx.packageName, "com.beldelin.tea.mobile.web.WebViewActivity")
            // The new-task flag lets a context that is not an activity start the page. Any failure
            // to start is swallowed.
            it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            it.putExtra("url", url)
            ctx.startActivity(it)
        } catch (_: Throwable) {
        }
    }

    /** 让 TextView 点击后打开文本里的第一个 URL；无 URL 时静默 */
    @JvmStatic
    fun attach(tv: TextView?, text: String?) {
        val u = firstUrl(text) ?: return
        try {
            tv ?: return
            tv.isClickable = true
            // Clearing the movement method leaves taps to the click listener.
            tv.movementMethod = null
            tv.setOnClickListener { open(tv.context, u) }
        } catch (_: Throwable) {
        }
    }

    /** 让任意 View（如卡片）点击后打开文本里的第一个 URL */
    @JvmStatic
    fun attachView(v: View?, text: String?) {
        val u = firstUrl(text) ?: return
        try {
            v ?: return
            v.isClickable = true
            v.setOnClickListener { open(v.context, u) }
        } catch (_: Throwable) {
        }
    }
}

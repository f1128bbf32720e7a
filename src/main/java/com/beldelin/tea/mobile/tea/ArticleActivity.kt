/*
 * Shows one article in a full-screen page: a top bar with a back arrow and a one-line title, and a
 * WebView below it. onCreate builds the views first. For a nonzero id, it then fetches the article
 * on a background thread through TeaApi.get, assembles an HTML page with wrap, and hands the page
 * to the UI thread. wrap supplies the shared stylesheet for both the placeholder and the loaded
 * page.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * 文章阅读页：按 id 加载文章的标题、作者、日期和正文，以 HTML 渲染。
 */
class ArticleActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing "id" extra yields 0, which the check below treats as "content not found" without
    // any network call.
    val articleId = intent.getIntExtra("id", 0)

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE)
    }
    // 顶栏
    val bar = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      setPadding(TeaApi.dp(this@ArticleActivity, 8), TeaApi.dp(this@ArticleActivity, 10), TeaApi.dp(this@ArticleActivity, 12), TeaApi.dp(this@ArticleActivity, 10))
    }
    // Tapping the arrow only finishes this activity, returning to whatever screen launched it.
    bar.addView(TextView(this).apply { text = "‹"; textSize = 28f; setTextColor(Color.parseColor("#333333")); gravity = Gravity.CENTER; setPadding(TeaApi.dp(this@ArticleActivity, 6), 0, TeaApi.dp(this@ArticleActivity, 10), 0); setOnClickListener { finish() } })
    val tTitle = TextView(this).apply { text = "茶馆公告"; textSize = 17f; setTextColor(Color.parseColor("#111111")); setTypeface(null, Typeface.BOLD); maxLines = 1; ellipsize = TextUtils.TruncateAt.END; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
    bar.addView(tTitle)
    root.addView(bar)

    val webView = WebView(this).apply {
      settings.javaScriptEnabled = false
      setBackgroundColor(Color.WHITE)
    }
    // Height 0 with weight 1 makes the WebView take all vertical space left under the bar.
    root.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    setContentView(root)

    if (articleId == 0) {
      // Relative image or link URLs inside the HTML resolve against this base URL.
      webView.loadDataWithBaseURL("https://tea-api.example", wrap("<p>内容不存在</p>"), "text/html", "UTF-8", null)
      return
    }

    thread {
      val res = TeaApi.get(this, "/api/tea/articles/$articleId")
      val data = res?.optJSONObject("data")
      // If the request or "data" is missing, the title falls back to 茶馆公告; if "data" exists but
      // lacks "title", optString gives "", so the bar and h1 are empty.
      val ttl = data?.optString("title", "") ?: "茶馆公告"
      val html = data?.optString("content", "") ?: ""
      val author = data?.optString("author", "") ?: ""
      val createdAt = data?.optLong("createdAt", 0L) ?: 0L
      // createdAt is epoch milliseconds formatted in the device's default time zone; 0 leaves only
      // the author followed by a full-width space.
      val metaRaw = author + "　" + if (createdAt > 0) SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(createdAt)) else ""
      // The content string is inserted as markup, so its h3, blockquote, table and img tags pick
      // up wrap's styles.
      val page = wrap("<h1>" + ttl + "</h1><div class=\"meta\">" + metaRaw + "</div>" + html)
      // Views may only be touched on the main thread; any Throwable raised while updating them is
      // discarded.
      runOnUiThread {
        try {
          tTitle.text = ttl
          webView.loadDataWithBaseURL("https://tea-api.example", page, "text/html", "UTF-8", null)
        } catch (e: Throwable) {
        }
      }
    }
  }

  /**
   * Wraps a body fragment in a complete document whose viewport meta makes the page width follow
   * the device width.
   */
  private fun wrap(inner: String): String =
    "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>" +
    "body{margin:0;padding:16px 16px 40px;font-family:-apple-system,'PingFang SC','Microsoft YaHei',sans-serif;color:#1a2333;font-size:16px;line-height:1.75;background:#fff}" +
    "h1{font-size:21px;line-height:1.4;margin:0 0 6px}" +
    ".meta{color:#999;font-size:12px;margin-bottom:18px;padding-bottom:12px;border-bottom:1px solid #eee}" +
    "h3{font-size:17px;margin:22px 0 8px;padding-left:10px;border-left:4px solid #EA580C}" +
    "p{margin:10px 0}ul,ol{padding-left:22px}li{margin:6px 0}" +
    "img{max-width:100%;border-radius:12px;margin:10px 0}" +
    "code{background:#f5f5f5;padding:1px 5px;border-radius:4px;font-size:13px}" +
    "blockquote{margin:12px 0;padding:8px 14px;background:#FFF7ED;border-left:3px solid #EA580C;color:#92400E;border-radius:0 8px 8px 0}" +
    "table{border-collapse:collapse;width:100%;font-size:14px}td,th{border:1px solid #eee;padding:6px 8px}" +
    "</style></head><body>$inner</body></html>"
}

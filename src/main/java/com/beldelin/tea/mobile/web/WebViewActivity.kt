/*
 * Shows a web page in a WebView below a toolbar with back, URL, refresh and close controls,
 * building all views in code. onCreate reads the url and title extras, lays out the bar, a thin
 * progress bar and the WebView, then wires the listeners and loads the first URL. The
 * WebViewClient keeps http and https links inside the view and hands other schemes to outside
 * apps. The chrome client drives the progress bar and the title field.
 */
package com.beldelin.tea.mobile.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** 内嵌 WebView，纯代码构建 UI。 */
class WebViewActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var urlBar: TextView
    /**
     * Starts from the title extra. Any non-empty received page title replaces it, and
     * onPageFinished fills it only while it is still empty.
     */
    private var title: String = ""

    /**
     * Converts dips to pixels and truncates the result, so at density 2.0, dp(8) gives 16.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a url extra, the activity closes before web is assigned. The try in onDestroy
        // absorbs the resulting uninitialized access.
        val initialUrl = intent.getStringExtra("url") ?: run { finish(); return }
        title = intent.getStringExtra("title").orEmpty()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }

        // 顶栏：返回 + URL + 刷新 + 关闭
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.parseColor("#F2F3F5"))
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        val btnBack = TextView(this).apply {
            text = "‹"; textSize = 26f; setTextColor(Color.parseColor("#111827"))
            setPadding(dp(8), 0, dp(8), 0)
        }
        bar.addView(btnBack)
        urlBar = TextView(this).apply {
            text = initialUrl; textSize = 12f; maxLines = 1
            setTextColor(Color.parseColor("#37474F"))
            ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
        }
        // Zero width with weight 1 lets the URL take all the space left between the buttons.
        bar.addView(urlBar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val btnRefresh = TextView(this).apply {
            text = "⟳"; textSize = 18f; setTextColor(Color.parseColor("#111827"))
            setPadding(dp(8), 0, dp(8), 0)
        }
        bar.addView(btnRefresh)
        val btnClose = TextView(this).apply {
            text = "✕"; textSize = 16f; setTextColor(Color.parseColor("#111827"))
            setPadding(dp(8), 0, dp(8), 0)
        }
        bar.addView(btnClose)
        root.addView(bar)

        // 进度条
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE
        }
        root.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)))

        // WebView
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            settings.userAgentString = settings.userAgentString + " BeldelinTea/1.0"
        }
        // Zero height with weight 1 makes the WebView fill whatever the bar and progress bar
        // leave.
        root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)

        // 事件
        btnBack.setOnClickListener { if (web.canGoBack()) web.goBack() else finish() }
        btnRefresh.setOnClickListener { web.reload() }
        btnClose.setOnClickListener { finish() }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val u = request?.url?.toString() ?: return false
                // 非 http 链接交给外部应用处理（邮件 / 电话 / app 深链）
                if (!u.startsWith("http")) {
                    // The check is a prefix test, so both http and https stay inside. Other
                    // schemes go to ACTION_VIEW, and a missing handler is ignored.
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) } catch (_: Throwable) {}
                    return true
                }
                // Returning false lets the WebView load http links itself, keeping navigation inside
                // this activity.
                return false
            }
            override fun onPageFinished(view: WebView?, u: String?) {
                // Shows the URL of the finished page, which can differ from the requested one
                // after redirects.
                urlBar.text = u ?: ""
                // 标题取页面 title
                try { if (title.isEmpty()) title = view?.title.orEmpty() } catch (_: Throwable) {}
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, p: Int) {
                progress.progress = p
                // The bar is visible only while progress is between 1 and 99 and is hidden at 0 or
                // 100.
                progress.visibility = if (p in 1..99) View.VISIBLE else View.GONE
            }
            override fun onReceivedTitle(view: WebView?, t: String?) {
                if (!t.isNullOrEmpty()) title = t
            }
        }
        web.loadUrl(initialUrl)
    }

    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
    override fun onDestroy() {
        try { web.destroy() } catch (_: Throwable) {}
        super.onDestroy()
    }
}

package com.beldelin.tea.mobile.farm

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * 钻石充值：在网页里打开 tea.example 的钻石页。先打开站点首页，DiamondWebClient 在页面加载完后把
 * 登录令牌写进 localStorage，再转到 /user/diamonds。
 */
class DiamondRechargeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wv = WebView(this)
        setContentView(wv)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.webViewClient = DiamondWebClient(wv)
        wv.loadUrl("https://tea.example/")
    }

    fun token(): String = getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).getString("***", "") ?: ""

    private inner class DiamondWebClient(private val wv: WebView) : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            wv.evaluateJavascript(
                "localStorage.setItem('auth_token', '${token().replace("'", "\\'")}'); " +
                "localStorage.setItem('accessToken','${token().replace("'", "\\'")}');",
                null
            )
            // onPageFinished fires again once the diamonds page loads, so this check keeps it from
            // reloading that page in a loop. Any other finished page is sent to the diamonds page.
            if (url?.contains("/user/diamonds") != true) {
                wv.loadUrl("https://tea.example/user/diamonds")
            }
        }
    }
}

/*
 * Hosts a map page in a WebView and returns a chosen longitude, latitude and address to the caller
 * as an activity result. The page comes from a bundled HTML asset, with the AMap key and security
 * code from shared preferences substituted in. Page script calls JSBridge, which writes the shared
 * result fields. The confirm button and sendPosition both pack those fields into the result
 * intent. Native location fills the same fields from the last known fix and pushes them to the
 * page through setInit. If fine location is not granted, permission is requested first and the
 * outcome is handled in onRequestPermissionsResult.
 */
package com.beldelin.tea.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.beldelin.tea.mobile.fix.R

/**
 * 高德地图拾取经纬度页面 (移动端原生 Activity)
 *
 * 由本地 assets/location_picker.html 承载, 通过 JavaScriptInterface 回传坐标.
 */
class MLocationPickerActivity : AppCompatActivity() {

    private lateinit var web: WebView
    /**
     * Longitude and latitude stay 0.0 until native location or the page supplies a position;
     * confirm treats 0.0 in either as no point chosen.
     */
    private var resultLng = 0.0
    private var resultLat = 0.0
    private var resultAddr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_picker)

        web = findViewById(R.id.lpWeb)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Page script reaches JSBridge methods through the global name Android.
        web.addJavascriptInterface(JSBridge(), "Android")
        web.webViewClient = object : WebViewClient() {
            // If no location fix has arrived yet, this sends setInit(0.0,0.0).
            override fun onPageFinished(view: WebView?, url: String?) {
                // 页面加载完成后, 传入当前坐标
                web.loadUrl("javascript:setInit($resultLng,$resultLat)")
            }
        }

        findViewById<View>(R.id.lpBack).setOnClickListener { finish() }
        findViewById<View>(R.id.lpConfirm).setOnClickListener {
            // Either coordinate alone being 0.0 counts as unset, so a point like (120.1, 0.0) is
            // rejected with a toast and no result is set.
            if (resultLng == 0.0 || resultLat == 0.0) {
                Toast.makeText(this, "请先在地图上选点", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent().apply {
                putExtra("lng", resultLng)
                putExtra("lat", resultLat)
                putExtra("addr", resultAddr)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // 读取高德 Key (保存在 SharedPreferences)
        val key = amapKey()
        val sec = amapSec()
        // If the asset cannot be read, html becomes empty and a blank page loads. The base URL is
        // the host against which the page's relative requests resolve.
        val html = runCatching { assets.open("location_picker.html").bufferedReader().use { it.readText() } }.getOrNull()
            ?.replace("REPLACE_KEY", key)?.replace("REPLACE_SEC", sec) ?: ""
        web.loadDataWithBaseURL("https://webapi.amap.com/", html, "text/html", "UTF-8", null)

        // 自动定位 (读取用户当前位置)
        locate()
    }

    // ============ Android 原生定位 ============

    private fun locate() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needAskPerm = true
            // Request code 400 is matched in onRequestPermissionsResult, where a grant of either
            // fine or coarse location lets locating proceed.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 400)
            return
        }
        doLocate()
    }

    private var needAskPerm = false

    private fun doLocate() {
        runCatching {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // The network provider is tried first; GPS is a fallback only when fine location is
            // granted. Any exception is swallowed by runCatching, leaving the fields unchanged.
            val loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null
            loc?.let {
                resultLng = it.longitude; resultLat = it.latitude
                // The fix is re-sent after 500 ms as well as from onPageFinished, so the page
                // receives it whichever of the two happens later.
                web.postDelayed({ web.loadUrl("javascript:setInit($resultLng,$resultLat)") }, 500)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any single granted entry, such as coarse only, is enough. An empty result array or any
        // other request code shows the toast instead.
        if (requestCode == 400 && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) doLocate()
        else Toast.makeText(this, "未授予定位权限, 以默认位置展示", Toast.LENGTH_SHORT).show()
    }

    // ============ 高德 Key ============

    private fun amapKey(): String {
        val k = getPrefs("amapKey")
        return if (k.isNullOrBlank()) "YOUR_AMAP_KEY" else k // 默认值
    }

    private fun amapSec(): String {
        val s = getPrefs("amapSecurityJsCode")
        return if (s.isNullOrBlank()) "YOUR_AMAP_SECURITY_JS_CODE" else s
    }

    private fun getPrefs(k: String): String {
        // A missing entry yields an empty string, which amapKey and amapSec treat as blank and
        // replace with their defaults.
        return getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString(k, "") ?: ""
    }

    // ============ JavaScript 桥 ============

    inner class JSBridge {
        @JavascriptInterface
        fun sendPosition(lng: Double, lat: Double, addr: String) {
            // Page script calls this off the main thread. It stores the values, then on the UI
            // thread builds the same result intent as confirm and closes, without the 0.0 check.
            resultLng = lng; resultLat = lat; resultAddr = addr
            runOnUiThread {
                val intent = Intent().apply {
                    putExtra("lng", resultLng)
                    putExtra("lat", resultLat)
                    putExtra("addr", resultAddr)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        @JavascriptInterface
        fun onAddr(addr: String) { resultAddr = addr }

        @JavascriptInterface
        fun onReady() { /* 地图就绪 */ }
    }
}

/*
 * Hosts the meeting web app in a full-screen WebView and joins the meeting named by the launching
 * intent's "meetingId" extra. onCreate asks for camera and microphone access, configures the
 * WebView and loads APP_URL. WebClient fires each time a page on the app's origin finishes
 * loading: it writes the stored credentials into localStorage, and on the first such load it runs
 * the join script. ChromeClient grants the page's media requests only when they come from that
 * same origin.
 */
package com.beldelin.tea.mobile

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class MeetingWebActivity : Activity() {
    private var web: WebView? = null
    /**
     * Once set, it stays true for this activity, so the join script runs once even though it
     * navigates and triggers more page loads.
     */
    private var targetLoaded = false
    var meetingId: String = ""
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes "", which fails the six-digit test in runJoin and goes to the
        // lookup path.
        meetingId = intent.getStringExtra("meetingId") ?: ""
        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), 100)
        val wv = WebView(this).apply { web = this; settings.javaScriptEnabled = true; settings.domStorageEnabled = true; settings.databaseEnabled = true; settings.mediaPlaybackRequiresUserGesture = false; settings.allowFileAccess = false; webViewClient = WebClient(this@MeetingWebActivity); webChromeClient = ChromeClient(this@MeetingWebActivity) }
        setContentView(wv)
        wv.loadUrl(APP_URL)
    }

    class WebClient(private val activity: MeetingWebActivity) : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            val app = Uri.parse(APP_URL)
            val page = if (url != null) Uri.parse(url) else null
            // Pages on other hosts get no credentials. Uri.getPort is -1 when the port is absent,
            // so two default-port https URLs match.
            if (page == null || page.scheme != app.scheme || page.host != app.host || page.port != app.port) return
            activity.injectAuth(view)
            // The flag is set before runJoin, so the navigation that runJoin starts does not join
            // again.
            if (!activity.isTargetLoaded()) { activity.setTargetLoaded(); activity.runJoin(view) }
        }
    }

    class ChromeClient(private val activity: MeetingWebActivity) : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            val app = Uri.parse(APP_URL)
            val origin = request.origin
            // A null origin is denied.
            if (origin != null && origin.scheme == app.scheme && origin.host == app.host && origin.port == app.port) {
                request.grant(request.resources)
            } else {
                request.deny()
            }
        }
    }

    fun isTargetLoaded(): Boolean = targetLoaded

    fun setTargetLoaded() { targetLoaded = true }

    // Copies the stored credentials into the page's localStorage, escaped for a single-quoted JS string
    fun injectAuth(webView: WebView) {
        val prefs = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
        val token = prefs.getString("***", "") ?: ""
        val user = prefs.getString("auth_user", "") ?: ""
        // Backslashes are escaped first so that the backslashes added before quotes are not
        // doubled.
        val t = token.replace("\\", "\\\\").replace("'", "\\'")
        val u = user.replace("\\", "\\\\").replace("'", "\\'")
        // runJoin reads only 'auth_token'.
        val js = "localStorage.setItem('auth_token','$t');localStorage.setItem('accessToken','$t');localStorage.setItem('auth_user','$u');"
        webView.evaluateJavascript(js, null)
    }

    // A six-digit id is joined directly; otherwise the meeting number is looked up first
    fun runJoin(webView: WebView) {
        val id = meetingId.replace("\\", "\\\\").replace("'", "\\'")
        // For example, "123456" goes straight to /mobile-app?joinMeeting=123456. "abc" is looked
        // up: a missing meeting_no falls back to "abc", and a fetch or JSON error goes to plain
        // /mobile-app.
        val js = "(function(){var id='$id';if(/^[0-9]{6}$/.test(id)){location.href='/mobile-app?joinMeeting='+id;return;}var t=localStorage.getItem('auth_token')||'';fetch('/api/meeting/info?meetingId='+encodeURIComponent(id),{headers:{Authorization:'Bearer '+t}}).then(function(r){return r.json()}).then(function(j){var no=j&&j.data&&j.data.meeting_no;location.href='/mobile-app?joinMeeting='+(no||id);}).catch(function(){location.href='/mobile-app';});})();"
        webView.evaluateJavascript(js, null)
    }

    override fun onDestroy() { web?.destroy(); super.onDestroy() }

    companion object {
        private const val APP_URL = "https://app.example/mobile-app"
    }
}

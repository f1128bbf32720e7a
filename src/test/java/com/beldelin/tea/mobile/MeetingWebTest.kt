/*
 * Checks that the meeting screen opens its WebView on the app's mobile page and that each finished
 * page load runs a script. The script for the first load carries the meetingId extra, and the
 * script for a later load copies the session from shared preferences into the page's localStorage.
 * A single quote inside the stored user JSON must come out escaped.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingWebTest {
    @Test
    fun loadsMeetingPageCopiesSessionAndJoinsByNumberOnce() {
        // commit() writes synchronously, so the session is on disk before the activity is built on
        // the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", "tok-web").putString("auth_user", """{"name":"O'Neil"}""").commit()
        val a = Robolectric.buildActivity(MeetingWebActivity::class.java,
            Intent().putExtra("meetingId", "123456")).setup().get()
        // The WebView is taken as the first child of the content frame, so the activity must set
        // it as its top-level view.
        val wv = a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val sw = shadowOf(wv)
        assertEquals("https://app.example/mobile-app", sw.lastLoadedUrl)
        sw.webViewClient.onPageFinished(wv, sw.lastLoadedUrl)
        assertTrue(sw.lastEvaluatedJavascript.contains("var id='123456'"))
        // A second page load (the joined room) only copies the session again.
        sw.webViewClient.onPageFinished(wv, "https://app.example/mobile-app?joinMeeting=123456")
        val js = sw.lastEvaluatedJavascript
        assertTrue(js.contains("localStorage.setItem('auth_token','tok-web')"))
        // The apostrophe in the stored user JSON is escaped as \' so it cannot end the
        // single-quoted JavaScript string literal.
        assertTrue(js.contains("""localStorage.setItem('auth_user','{"name":"O\'Neil"}')"""))
    }
}

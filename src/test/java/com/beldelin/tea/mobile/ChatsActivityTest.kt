/*
 * Tests the conversation list screen. With a session in prefs it fetches channels using the bearer
 * token, lists groups and direct chats with the newest last message first, and opens
 * MessageActivity with the tapped channel's extras. Without a token it shows a toast and finishes
 * before making any request.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val token = "eyJ" + "k".repeat(40)

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        // clear() runs first, so no keys are left over from an earlier test.
        app.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit().clear()
            .putString("***", token).putString("auth_user", "me").putString("uid", "u_me").commit()
    }

    @Test
    fun conversationsListedNewestFirstAndTapOpensChat() {
        val now = System.currentTimeMillis()
        // The group's last message is 400 days old and the direct chat's is now, so the direct
        // chat sorts first and the group's time is shown as a full date.
        Backend.on("GET", "/api/im/channels", """{"success":true,"data":{
            "groups":[{"id":"g1","type":3,"name":"Tea Club","lastMsg":"hi all","lastTs":${now - 86_400_000L * 400}}],
            "dms":[{"id":"dm_u_me_u_bob","type":4,"name":"Bob","peerUid":"u_bob","lastMsg":"yo","lastTs":$now}]}}""")
        val a = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.convosRv)
        waitUntil { rv.adapter?.itemCount == 2 }
        // Laid out in a fixed box so that the RecyclerView creates its rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 1200)
        val rows = (0 until rv.childCount).map { rv.getChildAt(it) }
        assertEquals(listOf("Bob", "Tea Club"), rows.map { it.findViewById<TextView>(R.id.tvConvoName).text.toString() })
        assertEquals("yo", rows[0].findViewById<TextView>(R.id.tvConvoPreview).text.toString())
        assertTrue(rows[1].findViewById<TextView>(R.id.tvConvoTime).text.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        assertEquals("Bearer $token", Backend.take("GET", "/api/im/channels")!!.getHeader("Authorization"))
        rows[1].performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, i.component?.className)
        assertEquals("g1", i.getStringExtra("channelId"))
        assertEquals(3, i.getIntExtra("channelType", 0))
        assertEquals("Tea Club", i.getStringExtra("channelName"))
        // A group has no peer, so peerUid is an empty string rather than absent.
        assertEquals("", i.getStringExtra("peerUid"))
    }

    @Test
    fun withoutTokenNothingLoads() {
        app.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit().clear().commit()
        val a = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        // Matches on the encoded path, so any query string is ignored.
        assertTrue(Backend.requests().none { it.requestUrl?.encodedPath == "/api/im/channels" })
    }
}

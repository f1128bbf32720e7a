/*
 * Drives the meeting lobby, MeetingActivity, against Backend with a saved token. Creating a
 * meeting, joining by six-digit number and joining from the active list each end by starting a
 * room activity with a meetingId extra. setUp answers the meeting list with no meetings so every
 * test gets a reply when the lobby opens. Tests wait with peekNextStartedActivity, which leaves
 * the intent queued, and then take it with nextStartedActivity to assert on it.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.livekitmeeting.LiveKitMeetingActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeetingLobbyTest {
    /**
     * Expected in request headers as "Bearer tok-lobby".
     */
    private val token = "tok-lobby"

    @Before
    fun setUp() {
        Backend.start(); Backend.reset()
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
            .edit().putString("***", token).commit()
        // Default empty list; activeListShowsMeetingsAndTapJoins registers its own reply with one
        // meeting.
        Backend.on("GET", "/api/meeting/list", """{"success":true,"data":{"meetings":[]}}""")
    }

    private fun open() = Robolectric.buildActivity(MeetingActivity::class.java).setup().get()

    @Test
    fun createShowsNumberAndInviteAndOpensRoom() {
        Backend.on("POST", "/api/meeting/create",
            """{"success":true,"data":{"id":"m1","meetingNo":"123456","title":"周会","inviteUrl":"https://app.example/j/123456"}}""")
        val a = open()
        a.findViewById<EditText>(R.id.etTitle).setText("周会")
        a.findViewById<TextView>(R.id.btnCreate).performClick()
        // peek leaves the intent queued, so nextStartedActivity below still returns it.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val req = Backend.take("POST", "/api/meeting/create")!!
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        assertEquals("周会", JSONObject(req.body.readUtf8()).getString("title"))
        // The created meeting's number and invite URL must both appear in the dialog message.
        val msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(msg.contains("123456") && msg.contains("https://app.example/j/123456"))
        val it = shadowOf(a).nextStartedActivity
        // A created meeting opens LiveKitMeetingActivity with the reply's id m1.
        assertEquals(LiveKitMeetingActivity::class.java.name, it.component!!.className)
        assertEquals("m1", it.getStringExtra("meetingId"))
    }

    @Test
    fun joinBySixDigitNumberLooksUpThenJoins() {
        // Joining by number first looks up the id with GET by-no?no=654321, then posts that id to
        // join; the room opens with m7.
        Backend.on("GET", "/api/meeting/by-no", """{"success":true,"data":{"id":"m7"}}""")
        Backend.on("POST", "/api/meeting/join", """{"success":true}""")
        val a = open()
        a.findViewById<EditText>(R.id.etMeetingNo).setText("654321")
        a.findViewById<TextView>(R.id.btnJoinNo).performClick()
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("654321", Backend.take("GET", "/api/meeting/by-no")!!.requestUrl!!.queryParameter("no"))
        assertEquals("m7", JSONObject(Backend.take("POST", "/api/meeting/join")!!.body.readUtf8()).getString("meetingId"))
        assertEquals("已加入会议", ShadowToast.getTextOfLatestToast())
        assertEquals("m7", shadowOf(a).nextStartedActivity.getStringExtra("meetingId"))
    }

    @Test
    fun wrongNumberIsRefusedWithoutRequest() {
        val a = open()
        // 12345a has six characters but one is not a digit, so the toast appears at once and no
        // lookup is made.
        a.findViewById<EditText>(R.id.etMeetingNo).setText("12345a")
        a.findViewById<TextView>(R.id.btnJoinNo).performClick()
        assertEquals("请输入6位会议号", ShadowToast.getTextOfLatestToast())
        assertNull(Backend.take("GET", "/api/meeting/by-no"))
    }

    @Test
    fun unknownNumberShowsServerErrorAndOpensNothing() {
        // A failed lookup shows the server's error text, and neither a join request nor a room
        // start follows.
        Backend.on("GET", "/api/meeting/by-no", """{"success":false,"error":"会议不存在"}""")
        val a = open()
        a.findViewById<EditText>(R.id.etMeetingNo).setText("111111")
        a.findViewById<TextView>(R.id.btnJoinNo).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("会议不存在", ShadowToast.getTextOfLatestToast())
        assertNull(Backend.take("POST", "/api/meeting/join"))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun activeListShowsMeetingsAndTapJoins() {
        Backend.on("GET", "/api/meeting/list",
            """{"success":true,"data":{"meetings":[{"id":"m9","title":"茶话会","meeting_no":"999999","participant_count":3}]}}""")
        Backend.on("POST", "/api/meeting/join", """{"success":true}""")
        val a = open()
        val rv = a.findViewById<RecyclerView>(R.id.meetingRv)
        // The list is requested with status=active, and the adapter holds the one meeting from the
        // reply.
        waitUntil { rv.adapter?.itemCount == 1 }
        assertEquals("active", Backend.take("GET", "/api/meeting/list")!!.requestUrl!!.queryParameter("status"))
        // A RecyclerView creates child rows only after measure and layout, so a 1000×1000 pass is
        // forced before reading row 0.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        val row = rv.getChildAt(0) as TextView
        // A row combines title and participant_count as "🎥 <title>  ·  <n>人".
        assertEquals("🎥 茶话会  ·  3人", row.text.toString())
        row.performClick()
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("m9", shadowOf(a).nextStartedActivity.getStringExtra("meetingId"))
    }
}

/*
 * Exercises the LiveKit meeting screen under Robolectric. setUp commits an auth token to the app
 * preferences and scripts the token and meeting-info routes. open() starts the activity for
 * meeting m1 and waits for the title line, and each test then taps buttons or ⋯ menu entries found
 * by their visible labels. The helpers walk the whole view tree, so the tests depend on label text
 * rather than on ids. Assertions read both the recorded HTTP requests and the room the activity
 * exposes, covering token use, local tracks, member and chat dialogs, uploads, and how leaving or
 * ending disconnects.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.livekitmeeting.LiveKitMeetingActivity
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
class LiveKitMeetingTest {
    private val token = "tok-lk"
    /**
     * Bytes served as the chat image download and written to the file that the picker result hands
     * back.
     */
    private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0)

    /**
     * Depth-first, pre-order collection: the view itself comes first if it matches, then each
     * child subtree in index order, so results follow layout order; for example, asking for
     * TextView also returns EditText and Button, since both extend it.
     */
    private fun <T : View> all(v: View, cls: Class<T>): List<T> =
        (if (cls.isInstance(v)) listOf(cls.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), cls) } else emptyList())

    private fun texts(v: View) = all(v, TextView::class.java).map { it.text.toString() }
    /**
     * first throws when no button carries exactly this text, so a renamed label fails at the tap
     * rather than later.
     */
    private fun click(a: Activity, text: String) =
        all(a.window.decorView, Button::class.java).first { it.text.toString() == text }.performClick()

    /** Opens the ⋯ menu and taps the entry with [label]. */
    private fun more(a: Activity, label: String) {
        click(a, "⋯ 更多")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // indexOf gives -1 when no menu item has this label.
        val items = shadowOf(d).items.map { it.toString() }
        shadowOf(d).clickOnItem(items.indexOf(label))
    }

    /**
     * Two participants, one with an empty nickname, plus one waiting user; the host flag switches
     * between the host and guest menus.
     */
    private fun info(host: Boolean) = """{"success":true,"data":{"isHost":$host,"title":"周会","host_uid":"u1",
        "participants":[{"user_uid":"u1","nickname":"老王"},{"user_uid":"abcdef123456","nickname":""}],
        "waitingList":[{"user_uid":"w1","nickname":"小李"}]}}"""

    @Before
    fun setUp() {
        Backend.start(); Backend.reset()
        // commit() writes synchronously, so the token is in place before the activity reads it
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
            .edit().putString("***", token).commit()
        Backend.on("POST", "/api/meeting/livekit-token", """{"success":true,"data":{"token":"lk-123"}}""")
        Backend.on("GET", "/api/meeting/info", info(true))
    }

    private fun open(): LiveKitMeetingActivity {
        val a = Robolectric.buildActivity(LiveKitMeetingActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), LiveKitMeetingActivity::class.java).putExtra("meetingId", "m1")).setup().get()
        // The title line appears only once meeting info has been shown, so every test starts from
        // a loaded screen.
        waitUntil { "🎥 周会" in texts(a.window.decorView) }
        return a
    }

    /**
     * The double-bang operators fail at once if there is no room or no camera publication.
     */
    private fun camera(a: LiveKitMeetingActivity) =
        a.room!!.localParticipant.getTrackPublication(Track.Source.CAMERA)!!.track as LocalVideoTrack

    @Test
    fun connectsWithServerTokenAndTogglesMicCameraAndFlips() {
        val a = open()
        val req = Backend.take("POST", "/api/meeting/livekit-token")!!
        // The server token request must carry the stored app token as a Bearer header and name the
        // meeting in its JSON body.
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        assertEquals("m1", JSONObject(req.body.readUtf8()).getString("meetingId"))
        val room = a.room!!
        // lk-123 is the token from the livekit-token reply in setUp, so the room was given the
        // server's token, not the app token.
        assertEquals("lk-123", room.token)
        assertEquals("wss://meeting.example", room.url)
        assertTrue(room.localParticipant.isMicrophoneEnabled() && room.localParticipant.isCameraEnabled())
        // Both toggles are tapped before waiting; the wait covers the camera disable, and the
        // labels then flip to their opposite actions.
        click(a, "🎙 静音"); click(a, "📷 关摄像头"); waitUntil { !room.localParticipant.isCameraEnabled() }
        assertFalse(room.localParticipant.isMicrophoneEnabled())
        assertTrue(texts(a.window.decorView).containsAll(listOf("🔇 取消静音", "📷 开摄像头")))
        // The camera track is looked up again on every check instead of being held, because
        // flipping may replace it.
        click(a, "🔄 翻转"); waitUntil { camera(a).options.position == CameraPosition.BACK }
        assertEquals(CameraPosition.BACK, camera(a).options.position)
    }

    @Test
    fun refusedTokenShowsErrorAndNoRoom() {
        Backend.on("POST", "/api/meeting/livekit-token", """{"success":false,"error":"会议已结束"}""")
        // This intent names no component; buildActivity is given the activity class directly.
        val a = Robolectric.buildActivity(LiveKitMeetingActivity::class.java,
            Intent().putExtra("meetingId", "m1")).setup().get()
        waitUntil { a.statusTv.text.startsWith("❌") }
        assertEquals("❌ 会议已结束", a.statusTv.text.toString())
        // A refused token leaves room null, so no connection object was made.
        assertNull(a.room)
    }

    @Test
    fun beautySlidersReachTheCameraProcessorAndScreenShareStarts() {
        val a = open()
        // Choosing the beauty entry attaches the activity's own beauty processor to the camera
        // track, which assertSame checks by identity.
        more(a, "✨ 美颜"); waitUntil { camera(a).videoProcessor != null }
        assertSame(a.beauty, camera(a).videoProcessor)
        val bars = all(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view, SeekBar::class.java)
        // The three bars are smooth, whiten and bright in that order, and progress is scaled by
        // 1/100: 80 gives 0.8, 30 gives 0.3, 10 gives 0.1.
        bars[0].progress = 80; bars[1].progress = 30; bars[2].progress = 10
        assertEquals(0.8f, a.beauty!!.smooth); assertEquals(0.3f, a.beauty!!.whiten); assertEquals(0.1f, a.beauty!!.bright)

        more(a, "🖥 共享屏幕")
        val req = shadowOf(a).nextStartedActivityForResult
        // The capture request is answered with RESULT_OK, so the activity goes on to start
        // sharing.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent())
        waitUntil { a.room!!.localParticipant.isScreenShareEnabled() }
        assertEquals("屏幕共享已开始", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun membersShowHostAndWaitingThenAdmitAndMuteAll() {
        Backend.on("POST", "/api/meeting/admit", """{"success":true}""")
        Backend.on("POST", "/api/meeting/livekit-mute-all", """{"success":true}""")
        val a = open()
        more(a, "👥 成员")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val box = shadowOf(d).view
        // Three rows are expected once the info reply is shown: the two members and the
        // waiting-room count.
        waitUntil { texts(box).size == 3 }
        // An empty nickname falls back to the first eight characters of the uid (abcdef123456
        // gives abcdef12), and the participant matching host_uid gets the host mark.
        assertEquals(listOf("● 老王  👑主持人", "● abcdef12", "等候室 1 人"), texts(box))
        // Opening the member list also sets the status line to the participant count, 2 here.
        assertEquals("成员 2", a.statusTv.text.toString())
        // The neutral button is the mute-all action, which posts the meeting id.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitUntil { Backend.take("POST", "/api/meeting/livekit-mute-all") != null }
        assertEquals("m1", JSONObject(Backend.take("POST", "/api/meeting/livekit-mute-all")!!.body.readUtf8()).getString("meetingId"))

        more(a, "👥 成员")
        val d2 = ShadowAlertDialog.getLatestAlertDialog()
        d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button opens another dialog listing waiting users; waiting for a different
        // dialog object keeps the old one from being read.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== d2 }
        assertEquals("小李", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items[0].toString())
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "已准入" }
        val admit = JSONObject(Backend.take("POST", "/api/meeting/admit")!!.body.readUtf8())
        // Admitting sends the waiting user's uid together with the meeting id.
        assertEquals("w1", admit.getString("uid")); assertEquals("m1", admit.getString("meetingId"))
    }

    @Test
    fun failedMemberFetchLeavesOneFailureRow() {
        val a = open()
        // The route changes only after open(), so the first load succeeds and only the member
        // refresh gets the 502 HTML body.
        Backend.on("GET", "/api/meeting/info", "<html>502</html>", 502)
        more(a, "👥 成员")
        val box = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
        waitUntil { texts(box).isNotEmpty() }
        // A failed fetch shows a single failure row in place of the member list.
        assertEquals(listOf("● 加载失败"), texts(box))
    }

    @Test
    fun chatLoadsSendsTextAndImageAndShowsImages() {
        Backend.on("GET", "/api/meeting/chat", """{"success":true,"data":{"messages":[
            {"fromName":"老王","content":"大家好","contentType":1},{"fromName":"老王","content":"/files/a.png","contentType":2}]}}""")
        Backend.on("GET", "/files/a.png", MockResponse().setBody(Buffer().write(png)))
        Backend.on("POST", "/api/meeting/chat", """{"success":true}""")
        Backend.on("POST", "/api/im/upload", """{"success":true,"data":{"url":"/files/b.png"}}""")
        val a = open()
        click(a, "💬 聊天")
        val view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
        // Waits until the image message's bytes have been downloaded and set as a drawable.
        waitUntil { all(view, ImageView::class.java).firstOrNull { it !is TextView }?.drawable != null }
        assertTrue(texts(view).containsAll(listOf("老王", "大家好")))
        val img = all(view, ImageView::class.java).first { it !is TextView }
        assertNotNull(img.drawable)
        // The chat history is fetched from a path whose last segment is chat.
        assertEquals("chat", Backend.take("GET", "/api/meeting/chat")!!.requestUrl!!.pathSegments.last())

        val input = all(view, EditText::class.java).single()
        // The dialog has a single button that acts as send when the input holds text and as attach
        // when it is empty.
        val send = all(view, Button::class.java).single()
        input.setText("收到")
        assertEquals("发送", send.text.toString())
        send.performClick()
        waitUntil { Backend.take("POST", "/api/meeting/chat") != null }
        val body = JSONObject(Backend.take("POST", "/api/meeting/chat")!!.body.readUtf8())
        assertEquals("收到", body.getString("content")); assertEquals(1, body.getInt("contentType"))

        // After sending, the input is cleared and the button turns back into the add-image action.
        assertEquals("＋", send.text.toString())
        send.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals("image/*", pick.intent.type)
        val f = File(a.cacheDir, "p.png").apply { writeBytes(png) }
        // reset drops the earlier records and routes, so the two routes the image flow needs are
        // registered again and the takes below see only that flow.
        Backend.reset()
        Backend.on("POST", "/api/im/upload", """{"success":true,"data":{"url":"/files/b.png"}}""")
        Backend.on("POST", "/api/meeting/chat", """{"success":true}""")
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitUntil { Backend.take("POST", "/api/meeting/chat") != null }
        assertEquals("Bearer $token", Backend.take("POST", "/api/im/upload")!!.getHeader("Authorization"))
        val imgBody = JSONObject(Backend.take("POST", "/api/meeting/chat")!!.body.readUtf8())
        // An image message sends the uploaded file's relative url as content with contentType 2,
        // where text uses 1.
        assertEquals("/files/b.png", imgBody.getString("content")); assertEquals(2, imgBody.getInt("contentType"))

        // The image route is registered again because of the reset above, and tapping the
        // thumbnail downloads it anew for the large view.
        Backend.on("GET", "/files/a.png", MockResponse().setBody(Buffer().write(png)))
        img.performClick()
        val big = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ImageView
        waitUntil { big.drawable != null }
        assertNotNull(big.drawable)
    }

    @Test
    fun aiSecretaryStartsAndHostEndsMeeting() {
        Backend.on("POST", "/api/meeting/ai-secretary/start", """{"success":true}""")
        Backend.on("POST", "/api/meeting/end", """{"success":true}""")
        val a = open()
        more(a, "🤖 AI秘书")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("🤖 AI 秘书已开启", ShadowToast.getTextOfLatestToast())
        assertEquals("m1", JSONObject(Backend.take("POST", "/api/meeting/ai-secretary/start")!!.body.readUtf8()).getString("meetingId"))
        more(a, "📕 结束会议")
        // Ending asks for confirmation; the positive button sends end, after which the activity
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { a.isFinishing }
        assertEquals("m1", JSONObject(Backend.take("POST", "/api/meeting/end")!!.body.readUtf8()).getString("meetingId"))
        // The room object is still reachable after finishing, so its state can be checked for
        // disconnection.
        assertEquals(io.livekit.android.room.Room.State.DISCONNECTED, a.room!!.state)
    }

    @Test
    fun guestHasNoEndEntryAndLeaveTellsServer() {
        Backend.on("GET", "/api/meeting/info", info(false))
        Backend.on("POST", "/api/meeting/leave", """{"success":true}""")
        val a = open()
        click(a, "⋯ 更多")
        // A guest's menu has no entry containing the end wording.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.any { it.toString().contains("结束") })
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        click(a, "📕 离开")
        waitUntil { a.isFinishing }
        assertEquals("m1", JSONObject(Backend.take("POST", "/api/meeting/leave")!!.body.readUtf8()).getString("meetingId"))
        assertEquals(io.livekit.android.room.Room.State.DISCONNECTED, a.room!!.state)
    }
}

/*
 * Drives the native meeting screen under Robolectric with canned REST answers and a WebSocket
 * endpoint for signalling, then checks the requests sent and the resulting views. setUp seeds the
 * token and registers the join, info, members, chat, leave and sfu-token answers. The sfu-token
 * answer's URL ends in /sfu, the path where a WebSocket upgrade records every incoming JSON
 * message in sfuGot and answers join with join-ok. open() builds the activity from a meeting
 * number or id extra and waits until the title, the host row and an SDP offer have all appeared,
 * so tests that use it start from a joined meeting. Some tests go on to drive the controls, chat,
 * invite, waiting room and ending.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.nativemeeting.NativeMeetingActivity
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NativeMeetingTest {
    /**
     * Written to preferences in setUp; the sfu-token request must carry it as a Bearer
     * Authorization header.
     */
    private val token = "tok-native"
    /** Messages the signalling server got; it answers join with join-ok. */
    private val sfuGot = CopyOnWriteArrayList<JSONObject>()
    /**
     * Kept so tests can read the activity and later drive it through pause, stop and destroy.
     */
    private lateinit var ctl: ActivityController<NativeMeetingActivity>

    /**
     * Collects v and all its descendants that are instances of cls, depth-first, each parent
     * before its children. The helpers below use it to read every TextView, including buttons and
     * inputs, since those extend TextView.
     */
    private fun <T : View> all(v: View, cls: Class<T>): List<T> =
        (if (cls.isInstance(v)) listOf(cls.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), cls) } else emptyList())

    private fun texts(a: Activity) = all(a.window.decorView, TextView::class.java).map { it.text.toString() }
    /**
     * Exact match on the full text; first() throws if no view matches.
     */
    private fun view(a: Activity, text: String) = all(a.window.decorView, TextView::class.java).first { it.text.toString() == text }
    /**
     * Parses the recorded request's body as JSON; the !! fails the test if no such request was
     * recorded.
     */
    private fun bodyOf(method: String, path: String) = JSONObject(Backend.take(method, path)!!.body.readUtf8())

    @Before
    fun setUp() {
        Backend.start(); Backend.reset(); sfuGot.clear()
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
            .edit().putString("***", token).commit()
        // The returned id n1 is what later info, chat, admit, end and AI secretary requests must
        // carry.
        Backend.on("POST", "/api/meeting/join", """{"success":true,"data":{"meetingId":"n1"}}""")
        // u1 is both host and participant. u12345678 has no member name, so its row is built from
        // the uid's last four characters: "茶友5678".
        Backend.on("GET", "/api/meeting/info", """{"success":true,"data":{"title":"茶会","meeting_no":"654321","channelId":"ch1",
            "host_uid":"u1","isHost":true,"inviteUrl":"https://teahouse.example/j/654321",
            "participants":[{"user_uid":"u1"},{"user_uid":"u12345678"}]}}""")
        // Only u1 gets a name. Combined with host_uid u1, this gives the row "  老王  👑主持人".
        Backend.on("GET", "/api/im/channels/ch1/members", """{"success":true,"data":{"members":[{"uid":"u1","name":"老王"}]}}""")
        Backend.on("GET", "/api/meeting/chat", """{"success":true,"data":{"messages":[]}}""")
        Backend.on("POST", "/api/meeting/chat", """{"success":true}""")
        Backend.on("POST", "/api/meeting/leave", """{"success":true}""")
        Backend.on("POST", "/api/meeting/sfu-token", """{"success":true,"data":{"sfuUrl":"wss://teahouse.example/sfu","sfuToken":"sfu-1"}}""")
        Backend.on("GET", "/sfu", MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = JSONObject(text); sfuGot.add(m)
                // join-ok is the only message this server ever sends back.
                if (m.optString("type") == "join") webSocket.send("""{"type":"join-ok"}""")
            }
        }))
    }

    private fun open(key: String = "meetingNo", value: String = "654321"): NativeMeetingActivity {
        // The extra key selects how the meeting is found: meetingNo joins directly, while
        // meetingId needs an info lookup first.
        ctl = Robolectric.buildActivity(NativeMeetingActivity::class.java, Intent().putExtra(key, value)).setup()
        val a = ctl.get()
        // All three must hold. The offer only appears once signalling has run past join, so every
        // test starts after the WebSocket exchange.
        waitUntil { "🎥 茶会 · 654321" in texts(a) && "  老王  👑主持人" in texts(a) && sfuGot.any { it.optString("type") == "offer" } }
        return a
    }

    @Test
    fun joinByNumberListsParticipantsAndSignalsOverWebSocket() {
        val a = open()
        assertEquals("654321", bodyOf("POST", "/api/meeting/join").getString("meetingNo"))
        // The info lookup uses the id returned by join, not the number that was joined with.
        assertEquals("n1", Backend.take("GET", "/api/meeting/info")!!.requestUrl!!.queryParameter("meetingId"))
        assertEquals("Bearer $token", Backend.take("POST", "/api/meeting/sfu-token")!!.getHeader("Authorization"))
        assertTrue(texts(a).containsAll(listOf("  老王  👑主持人", "  茶友5678")))
        val join = sfuGot.first { it.optString("type") == "join" }
        // The join message pairs the meeting id with the sfuToken from the sfu-token answer.
        assertEquals("n1", join.getString("meetingId")); assertEquals("sfu-1", join.getString("token"))
        assertTrue(sfuGot.any { it.optString("type") == "mesh-join" })
        // The offer's SDP must contain an audio media line.
        assertTrue(sfuGot.first { it.optString("type") == "offer" }.getString("sdp").contains("m=audio"))
    }

    @Test
    fun joinByIdLooksUpTheNumberFirst() {
        open("meetingId", "n1")
        // The first recorded request is the info lookup by id. Its meeting_no 654321 is then used
        // as the join number.
        assertEquals("n1", Backend.requests().first().requestUrl!!.queryParameter("meetingId"))
        assertEquals("654321", bodyOf("POST", "/api/meeting/join").getString("meetingNo"))
    }

    @Test
    fun refusedJoinShowsErrorAndGoesNoFurther() {
        // Registered after setUp, so this failure is the answer the join call gets.
        Backend.on("POST", "/api/meeting/join", """{"success":false,"error":"会议已结束"}""")
        ctl = Robolectric.buildActivity(NativeMeetingActivity::class.java, Intent().putExtra("meetingNo", "654321")).setup()
        waitUntil { "❌ 会议已结束" in texts(ctl.get()) }
        assertTrue("❌ 会议已结束" in texts(ctl.get()))
        // No sfu-token request proves the flow stopped right after the refused join.
        assertNull(Backend.take("POST", "/api/meeting/sfu-token"))
    }

    @Test
    fun micCameraAndFlipButtons() {
        val a = open()
        view(a, "🎙 静音").performClick()
        view(a, "📷 摄像头").performClick()
        assertTrue(texts(a).containsAll(listOf("🔇 取消静音", "📷 开摄像头")))
        // With the camera off, the first video renderer in the tree, taken as the local one, is
        // hidden.
        assertEquals(View.GONE, all(a.window.decorView, org.webrtc.SurfaceViewRenderer::class.java)[0].visibility)
        // The stand-in device has no camera, so flipping has nothing to switch and must not fail.
        view(a, "🔄 翻转").performClick()
        // The activity must still be running after the flip.
        assertTrue(!a.isFinishing)
    }

    @Test
    fun chatIsReadAndTextSent() {
        Backend.on("GET", "/api/meeting/chat", """{"success":true,"data":{"messages":[{"fromName":"老王","content":"欢迎","contentType":1}]}}""")
        val a = open()
        view(a, "💬 聊天").performClick()
        waitUntil { "欢迎" in texts(a) }
        // Chat history is loaded with a limit of 80 messages.
        assertEquals("80", Backend.take("GET", "/api/meeting/chat")!!.requestUrl!!.queryParameter("limit"))
        all(a.window.decorView, EditText::class.java)[0].setText("你好")
        view(a, "发送").performClick()
        waitUntil { Backend.take("POST", "/api/meeting/chat") != null }
        val b = bodyOf("POST", "/api/meeting/chat")
        // Plain text is sent with contentType 1.
        assertEquals("n1", b.getString("meetingId")); assertEquals("你好", b.getString("content")); assertEquals(1, b.getInt("contentType"))
    }

    @Test
    fun voiceMessageIsRecordedSentAndPlayed() {
        // The upload answer is a relative path, which the chat message must carry unchanged.
        Backend.on("POST", "/api/im/upload", """{"success":true,"data":{"url":"/f/v.m4a"}}""")
        val a = open()
        view(a, "🎤").performClick()
        assertEquals("🎤 录音中…再次点击发送", ShadowToast.getTextOfLatestToast())
        // The microphone is a device: write what it would have recorded.
        val f = NativeMeetingActivity::class.java.getDeclaredField("recFile").apply { isAccessible = true }.get(a) as File
        // The file gets content before the second tap, which stops recording and sends it.
        f.writeBytes(ByteArray(600))
        view(a, "🎤").performClick()
        waitUntil { Backend.take("POST", "/api/meeting/chat") != null }
        // The upload is multipart with the part named voice.m4a.
        assertTrue(Backend.take("POST", "/api/im/upload")!!.body.readUtf8().contains("filename=\"voice.m4a\""))
        val b = bodyOf("POST", "/api/meeting/chat")
        // Voice messages use contentType 3, with the uploaded path as content.
        assertEquals("/f/v.m4a", b.getString("content")); assertEquals(3, b.getInt("contentType"))

        Backend.on("GET", "/api/meeting/chat", """{"success":true,"data":{"messages":[{"content":"/f/v.m4a","contentType":3}]}}""")
        view(a, "💬 聊天").performClick()
        waitUntil { "🎤 语音消息（点击播放）" in texts(a) }
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://teahouse.example/f/v.m4a"), ShadowMediaPlayer.MediaInfo(1000, 0))
        view(a, "🎤 语音消息（点击播放）").performClick()
        // Idling the main looper lets the player's prepare and start callbacks run before the
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player!!).state)
    }

    @Test
    fun tooShortRecordingIsNotSent() {
        val a = open()
        // Stopping straight after starting, with nothing written to the file, must be rejected
        // before any upload.
        view(a, "🎤").performClick(); view(a, "🎤").performClick()
        assertEquals("录音太短", ShadowToast.getTextOfLatestToast())
        assertNull(Backend.take("POST", "/api/im/upload"))
    }

    @Test
    fun imageIsSentAndViewed() {
        Backend.on("POST", "/api/im/upload", """{"success":true,"data":{"url":"https://teahouse.example/f/p.jpg"}}""")
        val a = open()
        view(a, "🖼 上传图片").performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals("image/*", pick.intent.type)
        val f = File(a.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitUntil { Backend.take("POST", "/api/meeting/chat") != null }
        // Images are sent with contentType 2.
        assertEquals(2, bodyOf("POST", "/api/meeting/chat").getInt("contentType"))

        Backend.on("GET", "/api/meeting/chat", """{"success":true,"data":{"messages":[{"content":"https://teahouse.example/f/p.jpg","contentType":2}]}}""")
        view(a, "💬 聊天").performClick()
        // Waits for a plain image view, which appears once an image message is rendered.
        waitUntil { all(a.window.decorView, ImageView::class.java).any { it !is TextView } }
        all(a.window.decorView, ImageView::class.java).first { it !is TextView }.performClick()
        // The cast fails unless the opened dialog's view is an ImageView.
        assertNotNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ImageView)
    }

    @Test
    fun inviteLinkIsCopiedAndAiSecretaryStarts() {
        Backend.on("POST", "/api/meeting/ai-secretary/start", """{"success":true}""")
        val a = open()
        view(a, "✉️ 邀请").performClick()
        // The copy may happen after the click returns, hence the wait. The text must be the
        // inviteUrl from the info answer.
        waitUntil { (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip != null }
        assertEquals("https://teahouse.example/j/654321",
            (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        view(a, "🤖 AI秘书").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "🤖 AI 秘书已开启" }
        assertEquals("n1", bodyOf("POST", "/api/meeting/ai-secretary/start").getString("meetingId"))
    }

    @Test
    fun waitingMemberIsAdmitted() {
        Backend.on("GET", "/api/meeting/waiting-list", """{"success":true,"data":{"waitingList":[{"user_uid":"w1"}]}}""")
        Backend.on("POST", "/api/meeting/admit", """{"success":true}""")
        val a = open()
        view(a, "⏳ 等候室").performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Item 0 is the only waiting entry, w1, which must be sent as uid in the admit request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "已准入" }
        val b = bodyOf("POST", "/api/meeting/admit")
        assertEquals("n1", b.getString("meetingId")); assertEquals("w1", b.getString("uid"))
    }

    @Test
    fun endMeetingLeavesAndLeaveIsSentOnce() {
        Backend.on("POST", "/api/meeting/end", """{"success":true}""")
        val a = open()
        view(a, "📕 结束").performClick()
        // Ending asks for confirmation; only the positive button sends the end request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { a.isFinishing }
        assertEquals("n1", bodyOf("POST", "/api/meeting/end").getString("meetingId"))
        // Ending must both send close over the socket and post leave.
        waitUntil { sfuGot.any { it.optString("type") == "close" } && Backend.take("POST", "/api/meeting/leave") != null }
        // Destroying the finished activity and waiting 300 ms of real time must not post leave
        // again. The path prefix match also counts any leave request carrying a query string.
        ctl.pause().stop().destroy()
        Thread.sleep(300)
        assertEquals(1, Backend.requests().count { it.path!!.startsWith("/api/meeting/leave") })
    }
}

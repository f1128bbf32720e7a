/*
 * Drives the call screens under Robolectric against a scripted local backend. Each test stubs the
 * IM endpoints, then opens CallActivity, IncomingCallActivity or IncomingCallService. The peer's
 * moves are fed in by replacing the history reply that the screens poll. Outgoing call messages
 * are read back from the recorded send requests as (channelId, content) pairs, so tests can check
 * which actions went to the signal channel sig1 and which to the chat channel dm1. Because the
 * screens react through the main looper and background polling, each check after an action goes
 * through waitFor, which advances the looper clock until the condition holds.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.fix.ResolvedCalls
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.webrtc.AudioTrack
import org.webrtc.SessionDescription

/** Calls: placing one from a chat, receiving one, the call screen's buttons, the incoming-call watcher. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Session token written to prefs in setUp; the Authorization assertions expect exactly "Bearer
     * " followed by this value.
     */
    private val t = "eyJ" + "c".repeat(60)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the main looper at that moment.
     */
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        // start, then reset, so stubs and recorded requests from an earlier test do not carry into
        // this one.
        Backend.start()
        Backend.reset()
        // These are the prefs the screens read for the session;
        // ringFailureOrNoSessionEndsTheScreen removes the "***" entry to leave the screen without
        // one.
        app.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", t).putString("auth_user", """{"uid":"me"}""").commit()
        Backend.on("GET", "/api/im/token", """{"success":true,"data":{"uid":"me"}}""")
        // Each call receives signal channel sig1, which is why the tests expect call actions on
        // both sig1 and dm1.
        Backend.on("POST", "/api/im/rtc/signal-channel", """{"success":true,"data":{"channelId":"sig1"}}""")
        Backend.on("GET", "/api/im/rtc/config", """{"success":true,"data":{"iceServers":[]}}""")
        Backend.on("POST", "/api/im/messages/send", """{"success":true}""")
        // Starts with an empty history, so polling screens see no call payloads until a test
        // supplies some.
        history()
    }

    /** Both channels' history answers these call payloads from the peer u2. */
    private fun history(vararg payloads: String) {
        // Each payload becomes one message from u2 whose nested content is the raw payload text;
        // with no arguments the list is empty, so history() gives messages:[].
        val msgs = payloads.joinToString(",") { """{"from_uid":"u2","content":{"content":$it}}""" }
        // Registered again on each call, so the screen's later polls see the new list; this is how
        // tests script the peer's next step.
        Backend.on("GET", "/api/im/messages/history", """{"success":true,"data":{"messages":[$msgs]}}""")
    }

    /** Runs the main looper, 100 ms of its clock a step, until [cond] holds (at most 5 s of real time). */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Each pass moves the looper clock 100 ms, then sleeps 20 ms of real time so that work on
        // other threads can post back to the main looper.
        while (!cond() && System.currentTimeMillis() < end) { main.idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        main.idle()
        // The condition is checked again after the final idle, so a result that arrives during
        // that flush still passes; on timeout the message names what was awaited.
        assertTrue(what, cond())
    }

    /** Call payloads sent so far as (channelId, content). */
    private fun sent() = Backend.requests().filter { it.path == "/api/im/messages/send" }
        .map { JSONObject(it.body.clone().readUtf8()) }.map { it.getString("channelId") to it.getJSONObject("content") }

    /**
     * Keeps send order, so [0] is the first payload with that action.
     */
    private fun sentAction(action: String) = sent().filter { it.second.optString("action") == action }

    /**
     * Matches on a path prefix, so query strings do not matter; tests use the count to know that
     * another poll has happened.
     */
    private fun historyPolls() = Backend.requests().count { it.path.orEmpty().startsWith("/api/im/messages/history") }

    private fun call(vararg extras: Pair<String, Any>): Activity {
        val i = Intent(app, CallActivity::class.java).putExtra("peerUid", "u2").putExtra("channelId", "dm1").putExtra("peerName", "Bob")
        // Booleans stay booleans so that getBooleanExtra can read flags such as incoming; anything
        // else is put as a string, so call("callId" to "c1") gives a string extra.
        for ((k, v) in extras) if (v is Boolean) i.putExtra(k, v) else i.putExtra(k, v.toString())
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(CallActivity::class.java, i).setup().get()
    }

    /** The chat with u2 offers the call: plus panel's voice/video call, confirmed, opens the call screen. */
    private fun fromChat(video: Boolean): CallActivity {
        // Channel type 4 is the type the channel list gives direct chats, and the peer uid is the
        // user who is called.
        val chat = Robolectric.buildActivity(MessageActivity::class.java, Intent(app, MessageActivity::class.java)
            .putExtra("channelId", "dm1").putExtra("channelType", 4).putExtra("channelName", "Bob").putExtra("peerUid", "u2")).setup().get()
        chat.findViewById<android.view.View>(if (video) R.id.pkgVideoCall else R.id.pkgVoiceCall).performClick()
        // Confirms the dialog that the call button opened; without this the chat starts no
        // activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        main.idle()
        // The intent the chat actually started is used to build CallActivity, so the screen gets
        // exactly the extras the chat sets.
        val i = shadowOf(chat).nextStartedActivity
        assertEquals(CallActivity::class.java.name, i.component?.className)
        return Robolectric.buildActivity(CallActivity::class.java, i).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun placeCallFromChatRingsThenOffersOnAcceptAndTakesAnswerAndIce() {
        val a = fromChat(false)
        // Waits for the status text that shows the caller is waiting for the answer.
        waitFor("waiting for the answer") { text(a, R.id.tvCallStatus) == "等待对方接听…" }
        assertTrue(sentAction("ring").map { it.first }.containsAll(listOf("sig1", "dm1")))
        // The signal channel request must carry the bearer token and a body of exactly callId and
        // peerUid, and that callId must equal the one sent in the ring.
        val ch = Backend.take("POST", "/api/im/rtc/signal-channel")!!
        assertEquals("Bearer $t", ch.getHeader("Authorization"))
        val callId = sentAction("ring")[0].second.getString("callId")
        assertEquals(JSONObject().put("callId", callId).put("peerUid", "u2").toString(), ch.body.readUtf8())

        // The next poll returns the peer's accept for this callId, which should make the caller
        // build its SDP offer and send it on sig1.
        history("""{"kind":"call","action":"accept","callId":"$callId"}""")
        waitFor("offer sent") { sentAction("sdp-offer").isNotEmpty() }
        assertEquals("sig1", sentAction("sdp-offer")[0].first)
        // This is a voice call, so the offer must contain an audio media section.
        assertTrue(sentAction("sdp-offer")[0].second.getString("sdp").contains("m=audio"))
        assertEquals("已连接", text(a, R.id.tvCallStatus))

        // The peer's answer and one ICE candidate arrive in the same poll.
        history("""{"kind":"call","action":"sdp-answer","callId":"$callId","sdp":"v=0\r\nm=audio 9 RTP 111\r\n"}""",
            """{"kind":"call","action":"ice","callId":"$callId","ice":{"sdpMid":"0","sdpMLineIndex":0,"sdp":"candidate:2 1 udp 1 10.0.0.2 9 typ host"}}""")
        waitFor("answer applied") { a.peerConnection?.remoteDescription?.type == SessionDescription.Type.ANSWER }
        // The ICE state is read from call_dbg.log in the activity's files directory.
        waitFor("ICE connected") { java.io.File(a.filesDir, "call_dbg.log").readText().contains("ice-state:CONNECTED") }
        // Local ICE candidates go out on both channels, as the ring does.
        assertEquals(setOf("sig1", "dm1"), sentAction("ice").map { it.first }.toSet())
    }

    @Test
    fun unansweredCallEndsAfter45Seconds() {
        val a = fromChat(true)
        waitFor("waiting for the answer") { text(a, R.id.tvCallStatus) == "等待对方接听…" }
        // 44 s of looper time must leave the screen open, and one more second must trigger the
        // unanswered timeout.
        main.idleFor(Duration.ofSeconds(44))
        assertFalse(a.isFinishing)
        main.idleFor(Duration.ofSeconds(1))
        waitFor("hangup on both channels") { sentAction("hangup").map { it.first }.toSet() == setOf("sig1", "dm1") }
        assertEquals("对方无应答，已取消", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        // The timed-out call is recorded in ResolvedCalls, the same store the incoming-call
        // watcher test checks before offering a call.
        assertTrue(ResolvedCalls.isResolved(a, a.callId))
        // fromChat(true) chose a video call, and the ring carries that flag.
        assertTrue(sentAction("ring")[0].second.getBoolean("video"))
    }

    @Test
    fun inCallMuteSwitchVideoAndHangUpReturnsToChat() {
        val a = call("incoming" to true, "callId" to "c1") as CallActivity
        waitFor("call set up") { a.peerConnection != null }
        // audioTrack is private, so reflection reads it in order to check its enabled state
        // directly.
        val track = CallActivity::class.java.getDeclaredField("audioTrack").apply { isAccessible = true }.get(a) as AudioTrack
        a.findViewById<android.view.View>(R.id.btnMute).performClick()
        // The first tap on mute disables the track and the second tap enables it again.
        assertFalse(track.enabled())
        a.findViewById<android.view.View>(R.id.btnMute).performClick()
        assertTrue(track.enabled())
        a.findViewById<android.view.View>(R.id.btnVideoSwitch).performClick()
        // The video switch only shows a toast and changes no call state.
        assertEquals("视频切换开发中", ShadowToast.getTextOfLatestToast())

        a.findViewById<android.view.View>(R.id.btnEnd).performClick()
        waitFor("hangup on both channels") { sentAction("hangup").map { it.first }.toSet() == setOf("sig1", "dm1") }
        // After the hangup the signal channel is closed; the next line checks that the close
        // request names this call.
        waitFor("signal channel closed") { Backend.take("POST", "/api/im/rtc/signal-channel/close") != null }
        assertEquals("c1", JSONObject(Backend.take("POST", "/api/im/rtc/signal-channel/close")!!.body.readUtf8()).getString("callId"))
        assertTrue(ResolvedCalls.isResolved(a, "c1"))
        // Ending the call reopens the chat for the same channel and peer.
        val back = shadowOf(a).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, back.component?.className)
        assertEquals("dm1", back.getStringExtra("channelId"))
        assertEquals("u2", back.getStringExtra("peerUid"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun peerRejectEndsOutgoingCall() {
        val a = call() as CallActivity
        waitFor("waiting for the answer") { text(a, R.id.tvCallStatus) == "等待对方接听…" }
        // A reject for another call is ignored.
        history("""{"kind":"call","action":"reject","callId":"other"}""")
        // Waiting for two more polls after the unrelated reject shows that it was fetched and
        // ignored, not merely not yet read.
        val polls = historyPolls()
        waitFor("polled") { historyPolls() >= polls + 2 }
        assertFalse(a.isFinishing)
        history("""{"kind":"call","action":"reject","callId":"${a.callId}"}""")
        waitFor("finished") { a.isFinishing }
        assertEquals("对方已拒绝", ShadowToast.getTextOfLatestToast())
        assertTrue(ResolvedCalls.isResolved(a, a.callId))
    }

    @Test
    fun ringFailureOrNoSessionEndsTheScreen() {
        // The ring send fails, so the outgoing screen must toast and finish.
        Backend.on("POST", "/api/im/messages/send", """{"success":false}""")
        val a = call()
        waitFor("finished") { a.isFinishing }
        assertEquals("无法发送呼叫", ShadowToast.getTextOfLatestToast())

        // Removing the "***" entry leaves no session, and reset clears the recorded requests, so
        // the empty list at the end shows that no request was made at all.
        app.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit().remove("***").commit()
        Backend.reset()
        val b = call()
        // No waitFor is needed here: the screen finishes during setup.
        assertTrue(b.isFinishing)
        assertEquals("会话无效", ShadowToast.getTextOfLatestToast())
        assertTrue(Backend.requests().isEmpty())
    }

    private fun incoming(): IncomingCallActivity {
        val i = Intent(app, IncomingCallActivity::class.java).putExtra("callId", "c2").putExtra("fromUid", "u2")
            .putExtra("channelId", "dm1").putExtra("video", false).putExtra("authorName", "Bob")
        val a = Robolectric.buildActivity(IncomingCallActivity::class.java, i).setup().get()
        // Returns only after the screen has asked for its signal channel, so each test starts with
        // signalling in place.
        waitFor("signal channel") { Backend.take("POST", "/api/im/rtc/signal-channel") != null }
        return a
    }

    @Test
    fun receiveCallRingsAndAcceptOpensCallThatAnswersTheOffer() {
        val a = incoming()
        assertEquals("Bob", text(a, R.id.icName))
        assertEquals("邀请你语音通话", text(a, R.id.icStatus))
        val vib = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vib.isVibrating)
        // Android vibration pattern: no delay, 800 ms on, 400 ms off, 800 ms on.
        assertArrayEquals(longArrayOf(0, 800, 400, 800), vib.pattern)

        a.findViewById<android.view.View>(R.id.btnIcAccept).performClick()
        // Accepting finishes this screen, and the test takes that as the sign that the
        // CallActivity intent has been started.
        waitFor("CallActivity opened") { a.isFinishing }
        assertEquals(setOf("sig1", "dm1"), sentAction("accept").map { it.first }.toSet())
        val next = shadowOf(a).nextStartedActivity
        assertEquals(CallActivity::class.java.name, next.component?.className)
        assertEquals("c2", next.getStringExtra("callId"))
        assertEquals("u2", next.getStringExtra("peerUid"))
        assertEquals("dm1", next.getStringExtra("channelId"))
        assertEquals("Bob", next.getStringExtra("peerName"))
        // The defaults are the opposite of the expected values, so these checks fail if an extra
        // is missing.
        assertTrue(next.getBooleanExtra("incoming", false))
        assertFalse(next.getBooleanExtra("video", true))

        // The caller's offer is staged before the call screen is built, so its first polls find
        // it.
        history("""{"kind":"call","action":"sdp-offer","callId":"c2","sdp":"v=0\r\nm=audio 9 RTP 111\r\n"}""")
        val c = Robolectric.buildActivity(CallActivity::class.java, next).setup().get()
        waitFor("call set up") { c.peerConnection != null }
        waitFor("answer sent") { sentAction("sdp-answer").isNotEmpty() }
        assertEquals("sig1", sentAction("sdp-answer")[0].first)
        assertEquals("c2", sentAction("sdp-answer")[0].second.getString("callId"))
    }

    @Test
    fun declineSendsRejectAndMarksCallSeen() {
        val a = incoming()
        a.findViewById<android.view.View>(R.id.btnIcReject).performClick()
        // The screen finishes at once, while the reject sends are waited for afterwards.
        assertTrue(a.isFinishing)
        waitFor("reject on both channels") { sentAction("reject").map { it.first }.toSet() == setOf("sig1", "dm1") }
        assertTrue(ResolvedCalls.isResolved(a, "c2"))
    }

    @Test
    fun callerHangingUpClosesIncomingScreen() {
        val a = incoming()
        history("""{"kind":"call","action":"hangup","callId":"c2"}""")
        waitFor("closed") { a.isFinishing }
        assertEquals("对方已结束通话", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun incomingCallServiceShowsEachNewCallOnce() {
        // Marked as resolved in advance, so its ring must be skipped.
        ResolvedCalls.mark(app, "done")
        Backend.on("GET", "/api/im/channels", """{"success":true,"data":{"groups":[],"dms":[{"channel_id":"dm1"}]}}""")
        // Three rings: done is already resolved and gone is followed by its hangup, so only c3
        // should open the incoming screen.
        history("""{"kind":"call","action":"ring","callId":"done","video":true}""",
            """{"kind":"call","action":"ring","callId":"gone","video":true}""", """{"kind":"call","action":"hangup","callId":"gone"}""",
            """{"kind":"call","action":"ring","callId":"c3","video":true}""")
        // startCommand passes flags 0 and start id 1.
        val svc = Robolectric.buildService(IncomingCallService::class.java).create().startCommand(0, 1).get()
        assertEquals(9000, shadowOf(svc).lastForegroundNotificationId)
        waitFor("incoming screen") { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, i.component?.className)
        assertEquals("c3", i.getStringExtra("callId"))
        assertEquals("u2", i.getStringExtra("fromUid"))
        assertEquals("dm1", i.getStringExtra("channelId"))
        assertTrue(i.getBooleanExtra("video", false))
        // After one more poll of the same history no second screen is started, so c3 is offered
        // only once.
        val polls = historyPolls()
        waitFor("polled again") { historyPolls() > polls }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

/*
 * Drives MeetingRoomActivity for meeting r1 against Backend. setUp supplies the viewer's IM uid
 * u1, meeting info with two participants and a uid-to-name lookup, and open waits until the room
 * has a channel id and both members listed before a test acts. Tests then check the member list
 * with its host badge, ending by the host, leaving, chat read from and sent to channel mtg_r1 with
 * type 4, image upload, copying the number from the info dialog, and refusing to send before
 * meeting info arrives. rows forces a layout so RecyclerView children exist to read.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
class MeetingRoomTest {
    /**
     * Checked as "Bearer tok-room" on the info and upload requests.
     */
    private val token = "tok-room"

    /**
     * Lays out the list at 1000×2000 so its children are created, then reads each child as a
     * TextView.
     */
    private fun rows(rv: RecyclerView): List<String> {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * With hostUid u1, the uid the IM token reply returns, the viewer is host and sees the end
     * button; with any other uid the viewer is a guest. participants always lists u1 as host and
     * u2.
     */
    private fun info(hostUid: String) = """{"success":true,"data":{"hostUid":"$hostUid","meeting_no":"123456","title":"周会",
        "participants":[{"user_uid":"u1","role":"host"},{"user_uid":"u2"}]}}"""

    @Before
    fun setUp() {
        Backend.start(); Backend.reset()
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
            .edit().putString("***", token).commit()
        // u1 from the IM token reply is compared with hostUid, and resolve maps uids to the names
        // shown in member and chat rows.
        Backend.on("GET", "/api/im/token", """{"success":true,"data":{"uid":"u1"}}""")
        Backend.on("GET", "/api/meeting/info", info("u1"))
        Backend.on("POST", "/api/im/users/resolve", """{"success":true,"data":{"names":{"u1":"老王","u2":"小李"}}}""")
    }

    private fun open(): MeetingRoomActivity {
        val a = Robolectric.buildActivity(MeetingRoomActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MeetingRoomActivity::class.java).putExtra("meetingId", "r1")).setup().get()
        // A non-empty meetChannelId shows the info reply has been handled, and two adapter items
        // show both participants are listed; tests need both before acting.
        waitUntil { a.meetChannelId.isNotEmpty() && a.findViewById<RecyclerView>(R.id.roomMembersRv).adapter?.itemCount == 2 }
        return a
    }

    @Test
    fun membersShowHostBadgeAndHostEndsMeeting() {
        Backend.on("POST", "/api/meeting/end", """{"success":true}""")
        val a = open()
        // The info request carries meetingId=r1 from the intent extra.
        assertEquals("r1", Backend.take("GET", "/api/meeting/info")!!.requestUrl!!.queryParameter("meetingId"))
        assertEquals("Bearer $token", Backend.take("GET", "/api/meeting/info")!!.getHeader("Authorization"))
        // Each member row is "●  <name>  " with "👑 主持人" added only for the host role.
        assertEquals(listOf("●  老王  👑 主持人", "●  小李  "), rows(a.findViewById(R.id.roomMembersRv)))
        assertEquals("周会", a.findViewById<TextView>(R.id.tvRoomTitle).text.toString())
        val end = a.findViewById<View>(R.id.btnEndMeeting)
        assertEquals(View.VISIBLE, end.visibility)
        // The host's end button posts meetingId r1 to /api/meeting/end, after which the room
        // finishes and toasts 会议已结束.
        end.performClick()
        waitUntil { a.isFinishing }
        assertEquals("r1", JSONObject(Backend.take("POST", "/api/meeting/end")!!.body.readUtf8()).getString("meetingId"))
        assertEquals("会议已结束", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun guestHasNoEndButtonAndLeaveTellsServer() {
        Backend.on("GET", "/api/meeting/info", info("u9"))
        Backend.on("POST", "/api/meeting/leave", """{"success":true}""")
        val a = open()
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnEndMeeting).visibility)
        // Leaving finishes the room at once, before the leave request is recorded, so the request
        // is awaited afterwards.
        a.findViewById<View>(R.id.btnLeaveRoom).performClick()
        assertTrue(a.isFinishing)
        waitUntil { Backend.take("POST", "/api/meeting/leave") != null }
        assertEquals("r1", JSONObject(Backend.take("POST", "/api/meeting/leave")!!.body.readUtf8()).getString("meetingId"))
    }

    @Test
    fun chatIsReadAndEmojiTextIsSent() {
        // Three history messages: text, an image whose content is an object with url, and an empty
        // text; only the first two are expected as rows.
        Backend.on("GET", "/api/im/messages/history", """{"success":true,"data":{"messages":[
            {"from_uid":"u2","content":"大家好"},{"from_uid":"u1","content":{"url":"/f/a.png"}},{"from_uid":"u2","content":""}]}}""")
        Backend.on("POST", "/api/im/messages/send", """{"success":true}""")
        val a = open()
        // Moves the main looper clock 2.5 seconds so a history load scheduled within that time
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        val chat = a.findViewById<RecyclerView>(R.id.roomChatRv)
        waitUntil { chat.adapter?.itemCount == 2 }
        // Image messages read as [图片], and names come from the resolve reply.
        assertEquals(listOf("小李：大家好", "老王：[图片]"), rows(chat))
        val hist = Backend.take("GET", "/api/im/messages/history")!!.requestUrl!!
        // History is read for channel mtg_r1, the meeting id prefixed with mtg_, with channelType
        // 4.
        assertEquals("mtg_r1", hist.queryParameter("channelId")); assertEquals("4", hist.queryParameter("channelType"))

        a.findViewById<View>(R.id.roomEmotionBtn).performClick()
        val panel = a.findViewById<RecyclerView>(R.id.roomEmotionPanel)
        assertEquals(View.VISIBLE, panel.visibility)
        // The emotion panel is laid out so its first cell exists; clicking it puts 😀 into the
        // input.
        panel.measure(0, 0); panel.layout(0, 0, 1000, 1000)
        panel.getChildAt(0).performClick()
        val input = a.findViewById<EditText>(R.id.etRoomChat)
        assertEquals("😀", input.text.toString())
        // IME_ACTION_SEND sends the input text on the meeting channel and then clears the field.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitUntil { Backend.take("POST", "/api/im/messages/send") != null }
        val sent = JSONObject(Backend.take("POST", "/api/im/messages/send")!!.body.readUtf8())
        assertEquals("mtg_r1", sent.getString("channelId")); assertEquals("😀", sent.getString("content"))
        assertEquals(4, sent.getInt("channelType")); assertEquals("", input.text.toString())
    }

    @Test
    fun pickedImageIsUploadedAndSentAsImageMessage() {
        // The sent message is expected to use contentType 2 with the url from this upload reply.
        Backend.on("POST", "/api/im/upload", """{"success":true,"data":{"url":"/f/b.jpg","width":4,"height":3}}""")
        Backend.on("POST", "/api/im/messages/send", """{"success":true}""")
        val a = open()
        // The plus button starts a picker for result, and a three-byte file in the cache dir is
        // returned as a file: URI for the activity to read.
        a.findViewById<View>(R.id.roomPlusBtn).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        val f = File(a.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("图片已发送", ShadowToast.getTextOfLatestToast())
        val up = Backend.take("POST", "/api/im/upload")!!
        assertEquals("Bearer $token", up.getHeader("Authorization"))
        val sent = JSONObject(Backend.take("POST", "/api/im/messages/send")!!.body.readUtf8())
        assertEquals(2, sent.getInt("contentType"))
        assertEquals("/f/b.jpg", sent.getJSONObject("content").getString("url"))
    }

    @Test
    fun infoDialogShowsNumberAndCopiesIt() {
        val a = open()
        a.findViewById<View>(R.id.btnRoomInfo).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's view children are read in order: the number first, then a caption with the
        // participant count.
        val texts = (shadowOf(d).view as android.view.ViewGroup).let { w -> (0 until w.childCount).map { w.getChildAt(it) } }
        assertEquals("123456", (texts[0] as TextView).text.toString())
        assertEquals("会议号 · 参会 2 人", (texts[1] as TextView).text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle runs anything the click posted to the main looper, so the clipboard and toast are
        // set before they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("123456", cm.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制会议号", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendBeforeInfoIsRefused() {
        // A 500 reply leaves the channel id empty, which is why a send is refused with 会议频道未就绪 and
        // nothing is posted; open is not used because its wait needs info to succeed.
        Backend.on("GET", "/api/meeting/info", """{"success":false}""", 500)
        val a = Robolectric.buildActivity(MeetingRoomActivity::class.java,
            Intent().putExtra("meetingId", "r1")).setup().get()
        waitUntil { Backend.take("GET", "/api/meeting/info") != null }
        val input = a.findViewById<EditText>(R.id.etRoomChat)
        input.setText("hi"); input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("会议频道未就绪", ShadowToast.getTextOfLatestToast())
        assertEquals(null, Backend.take("POST", "/api/im/messages/send"))
    }
}

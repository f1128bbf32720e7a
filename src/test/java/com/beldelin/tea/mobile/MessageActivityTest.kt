/*
 * Drives the chat screen under Robolectric against a stubbed Backend, using ChatKit helpers to
 * build history, open the activity and read the rendered rows. Most tests stub history first, open
 * a direct chat (dm_u_me_u_bob, peer u_bob, type 4) or a group chat, and wait on the main looper
 * until rows appear. They then act through views and dialogs. Each test checks both what is shown
 * and the request bodies and headers that Backend recorded. Backend.take returning null is how the
 * tests prove a request was never made.
 */
package com.beldelin.tea.mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.beldelin.tea.mobile.ChatKit.body
import com.beldelin.tea.mobile.ChatKit.findView
import com.beldelin.tea.mobile.ChatKit.history
import com.beldelin.tea.mobile.ChatKit.msg
import com.beldelin.tea.mobile.ChatKit.open
import com.beldelin.tea.mobile.ChatKit.rows
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.i18n.Str
import java.io.File
import java.time.Duration
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class MessageActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Expected after "Bearer " in every Authorization header the tests check.
     */
    private val token = ChatKit.TOKEN

    @Before
    fun setUp() {
        ChatKit.start()
        // Sends succeed by default; failedSendKeepsInputAndShowsServerError registers a refusal
        // over this stub.
        Backend.on("POST", "/api/im/messages/send", """{"success":true}""")
    }

    /**
     * Rows whose tvMsg is hidden are skipped, so checks on media messages count rows(a) instead of
     * texts.
     */
    private fun texts(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.tvMsg) }
        .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /**
     * Long-clicks a row's bubble and picks the menu item whose text equals label; the label must
     * be present, since indexOf gives -1 otherwise.
     */
    private fun menu(row: View, label: String) {
        row.findViewById<View>(R.id.bubbleHost).performLongClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val items = shadowOf(d).items.map { it.toString() }
        shadowOf(d).clickOnItem(items.indexOf(label))
    }

    /** Lets the chat's 3 s poll come round; called inside a wait, as the loop reaches its delay only once the previous load's read receipt has returned. */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @Test
    fun directChatShowsTitleHistoryInSeqOrderAndPollsNewMessages() {
        // The history is listed in seq order 3, 1, 2, so the expected first/second/third order
        // proves the screen sorts by seq rather than by server order.
        history(msg("m3", 3, "u_bob", "third"), msg("m1", 1, "u_bob", "first"), msg("m2", 2, "u_me", "second"))
        val a = open()
        waitUntil { texts(a).size == 3 }
        assertEquals("Bob", a.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(listOf("first", "second", "third"), texts(a))
        val req = Backend.take("GET", "/api/im/messages/history")!!
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        assertEquals("dm_u_me_u_bob", req.requestUrl!!.queryParameter("channelId"))
        // The read receipt names m3, the highest seq, even though the server listed it first.
        assertEquals("m3", body("POST", "/api/im/messages/read").getString("lastReadMessageId"))
        // mine on the right, no sender line in a direct chat
        assertEquals(View.VISIBLE, rows(a)[1].findViewById<View>(R.id.avatarWrapRight).visibility)
        assertEquals(View.GONE, rows(a)[0].findViewById<View>(R.id.tvSender).visibility)

        // The new history adds m4 with seq 4; the open screen only sees it on a later poll.
        history(msg("m1", 1, "u_bob", "first"), msg("m2", 2, "u_me", "second"), msg("m3", 3, "u_bob", "third"), msg("m4", 4, "u_bob", "fourth"))
        // Calling poll inside the condition advances the clock 3 s before every check, so the wait
        // cannot pass before a reload has happened.
        waitUntil { poll(); texts(a).size == 4 }
        assertEquals("fourth", texts(a).last())
    }

    @Test
    fun groupChatShowsSenderNames() {
        history(msg("g1", 1, "u_ann", "hi all", name = "Ann"), msg("g2", 2, "u_x", "yo"))
        // Arguments are channel id, channel type 3, title and an empty peer uid.
        val a = open("grp_7", 3, "宗亲群", "")
        waitUntil { texts(a).size == 2 }
        assertEquals("宗亲群", a.findViewById<TextView>(R.id.tvTitle).text.toString())
        // g2 carries no sender name, so its sender line falls back to the chat.tea_guest string.
        assertEquals(listOf("Ann", Str.s("chat.tea_guest")), rows(a).map { it.findViewById<TextView>(R.id.tvSender).text.toString() })
        // The channelType given to open is forwarded as the history query parameter.
        assertEquals("3", Backend.take("GET", "/api/im/messages/history")!!.requestUrl!!.queryParameter("channelType"))
    }

    @Test
    fun directChatWithoutChannelEnsuresOneFirst() {
        Backend.on("POST", "/api/im/channels/ensure-private", """{"success":true,"data":{"channel":{"id":"dm_new"}}}""")
        history(msg("m1", 1, "u_bob", "hello"))
        // An empty channel makes the screen ask ensure-private for the peer u_bob first; history
        // then uses the returned id dm_new.
        val a = open(channel = "")
        waitUntil { texts(a) == listOf("hello") }
        assertEquals("u_bob", body("POST", "/api/im/channels/ensure-private").getString("peerUid"))
        assertEquals("dm_new", Backend.take("GET", "/api/im/messages/history")!!.requestUrl!!.queryParameter("channelId"))
    }

    @Test
    fun sendsTextAndEmptyInputSendsNothing() {
        history()
        val a = open()
        val input = a.findViewById<EditText>(R.id.msgInput)
        val plus = a.findViewById<Button>(R.id.plusBtn)
        // Whitespace-only input counts as empty, so the click sends nothing.
        input.setText("   ")
        plus.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Backend.take("POST", "/api/im/messages/send"))

        input.setText("hello bob")
        // Once the input holds text, the plus button relabels itself as the send button.
        assertEquals("发送", plus.text.toString())
        // The history is set before the click, so the list that follows the send already holds the
        // new message.
        history(msg("m1", 1, "u_me", "hello bob"))
        plus.performClick()
        waitUntil { input.text.isEmpty() && texts(a) == listOf("hello bob") }
        val b = body("POST", "/api/im/messages/send")
        // A direct chat goes out as channelType 4, and plain text as contentType 1.
        assertEquals("dm_u_me_u_bob|4|1|hello bob", listOf("channelId", "channelType", "contentType", "content").joinToString("|") { b.getString(it) })
        assertEquals("", input.text.toString())
    }

    @Test
    fun sendsImageVideoAndFileAsMediaMessages() {
        history()
        val a = open()
        val sent = mutableListOf<JSONObject>()
        // Each triple holds the picker button, the file name and the expected contentType: 2 for
        // the image, 5 for the video and 8 for the file.
        for ((btn, file, type) in listOf(Triple(R.id.pkgPic, "photo.jpg", 2), Triple(R.id.pkgVideo, "clip.mp4", 5), Triple(R.id.pkgFile, "report.pdf", 8))) {
            // 1536 bytes of filler; the sent size must equal this, and the card later shows it as
            // 1.5KB (1536 / 1024).
            val f = File(app.cacheDir, file).apply { writeBytes(ByteArray(1536) { 7 }) }
            Backend.on("POST", "/api/im/upload", """{"success":true,"data":{"url":"/media/$file"}}""")
            a.findViewById<Button>(btn).performClick()
            val pick = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // Returns a file URI as the picker's result; the screen uploads the file and then
            // sends a message pointing at the uploaded URL.
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            waitUntil { Backend.take("POST", "/api/im/messages/send") != null }
            val up = Backend.take("POST", "/api/im/upload")!!
            assertEquals("Bearer $token", up.getHeader("Authorization"))
            // The multipart upload must name the picked file.
            assertTrue(up.body.readUtf8().contains("filename=\"$file\""))
            sent.add(body("POST", "/api/im/messages/send"))
            // After reset the send stub is registered again, so the next picker's send still
            // succeeds.
            Backend.reset(); Backend.on("POST", "/api/im/messages/send", """{"success":true}""")
            val c = sent.last().getJSONObject("content")
            // For the image pass this expects 2|/media/photo.jpg|photo.jpg|1536: the URL from the
            // upload reply, the name of the picked file and its byte count.
            assertEquals("$type|/media/$file|$file|1536", "${sent.last().getInt("contentType")}|${c.getString("url")}|${c.getString("name")}|${c.getLong("size")}")
            history()
        }
        // Rendering is checked with fields missing: the image has only a url, the video has no
        // size and the file has no name.
        history(msg("i", 1, "u_me", JSONObject().put("url", "/media/photo.jpg"), 2),
            msg("v", 2, "u_me", JSONObject().put("url", "/media/clip.mp4").put("name", "clip.mp4"), 5),
            msg("f", 3, "u_me", JSONObject().put("url", "/media/report.pdf").put("size", 1536), 8))
        waitUntil { poll(); rows(a).size == 3 }
        val r = rows(a)
        assertEquals(View.VISIBLE, r[0].findViewById<View>(R.id.imgMsg).visibility)
        assertEquals("🎬 clip.mp4", r[1].findViewById<TextView>(R.id.tvMediaLabel).text.toString())
        // The file card is found by its fixed view tag inside the bubble. It shows an extension
        // badge, the name taken from the URL, and a size line built from 1536 bytes.
        val card = r[2].findViewById<LinearLayout>(R.id.bubbleHost).findViewWithTag<LinearLayout>(2131726369)
        assertTrue(allText(card).containsAll(listOf("PDF", "report.pdf", "1.5KB   PDF")))
    }

    /**
     * Depth-first list of every TextView's text under v, used to read the file card without
     * knowing its layout.
     */
    private fun allText(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
        else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { allText(v.getChildAt(it)) } else emptyList()

    @Test
    fun sendsLocationPickedInPicker() {
        history()
        val a = open()
        a.findViewById<Button>(R.id.pkgLoc).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        // The location button starts the picker for a result rather than picking a file.
        assertEquals(MLocationPickerActivity::class.java.name, pick.intent.component!!.className)
        val picker = Robolectric.buildActivity(MLocationPickerActivity::class.java, pick.intent).setup().get()
        val web = picker.findViewById<android.webkit.WebView>(R.id.lpWeb)
        // The picker's WebView exposes a bridge named Android; calling sendPosition on it plays
        // the page's report of a chosen point, and the picker finishes with that point as its
        // result.
        val bridge = shadowOf(web).getJavascriptInterface("Android") as MLocationPickerActivity.JSBridge
        bridge.sendPosition(116.397, 39.908, "天安门广场")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(picker.isFinishing)
        // Passes the picker's own result code and data back to the chat, which then sends
        // contentType 6 with lng, lat and addr.
        shadowOf(a).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitUntil { Backend.take("POST", "/api/im/messages/send") != null }
        val b = body("POST", "/api/im/messages/send")
        val c = b.getJSONObject("content")
        assertEquals("6|116.397|39.908|天安门广场", "${b.getInt("contentType")}|${c.getDouble("lng")}|${c.getDouble("lat")}|${c.getString("addr")}")
    }

    @Test
    fun recordsAndSendsVoiceThenTranscribesReceivedOne() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        history(msg("v1", 1, "u_bob", JSONObject().put("url", "/media/v1.m4a").put("duration", 4), 4))
        val a = open()
        waitUntil { rows(a).size == 1 }
        // A duration of 4 is shown as the number followed by a double quote mark.
        assertEquals("4\"", rows(a)[0].findViewById<TextView>(R.id.tvVoiceDur).text.toString())

        // The voice button swaps the text input for the hold-to-talk audioBtn.
        a.findViewById<View>(R.id.voiceBtn).performClick()
        val audio = a.findViewById<Button>(R.id.audioBtn)
        assertEquals(View.VISIBLE, audio.visibility)
        Backend.on("POST", "/api/im/upload", """{"success":true,"data":{"url":"/media/mine.m4a","name":"mine.m4a"}}""")
        audio.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // The file is written between press and release. The send reports size 800, so the upload
        // reads this cache file after the release.
        File(app.cacheDir, "voice.m4a").writeBytes(ByteArray(800) { 1 })
        audio.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        waitUntil { Backend.take("POST", "/api/im/messages/send") != null }
        val up = Backend.take("POST", "/api/im/upload")!!
        // The recording is uploaded with the audio/mp4 part type.
        assertTrue(up.body.readUtf8().contains("Content-Type: audio/mp4"))
        val b = body("POST", "/api/im/messages/send")
        // contentType 4 is voice; url and size come from the upload reply and the file length.
        assertEquals("4|/media/mine.m4a|800", "${b.getInt("contentType")}|${b.getJSONObject("content").getString("url")}|${b.getJSONObject("content").getLong("size")}")

        Backend.on("POST", "/api/im/voice/translate", """{"success":true,"data":{"text":"明天见"}}""")
        menu(rows(a)[0], Str.s("chat.voice_to_text"))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == "明天见" }
        val t = body("POST", "/api/im/voice/translate")
        // The translate call sends the message id and the relative media path made absolute
        // against the app host.
        assertEquals("v1|https://app.example/media/v1.m4a", "${t.getString("messageId")}|${t.getString("voiceUrl")}")
    }

    @Test
    fun emojiPanelInsertsAndPlusPanelOpensAndCloses() {
        history()
        val a = open()
        val input = a.findViewById<EditText>(R.id.msgInput)
        input.setText("hi")
        a.findViewById<View>(R.id.emotionBtn).performClick()
        val panel = a.findViewById<RecyclerView>(R.id.emotionPanel)
        assertEquals(View.VISIBLE, panel.visibility)
        // Measuring and laying out the panel makes the RecyclerView create the child cells that
        // are clicked next.
        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        panel.layout(0, 0, 480, 600)
        // The third cell (index 2) is appended after the existing text instead of replacing it.
        panel.getChildAt(2).performClick()
        assertEquals("hi😍", input.text.toString())

        input.setText("")
        val plus = a.findViewById<View>(R.id.plusBtn)
        val plusPanel = a.findViewById<View>(R.id.plusPanel)
        // With the input empty the button acts as plus again. Opening its panel hides the emoji
        // panel, and a second click closes it.
        plus.performClick()
        assertEquals(View.VISIBLE, plusPanel.visibility)
        assertEquals(View.GONE, panel.visibility)
        plus.performClick()
        assertEquals(View.GONE, plusPanel.visibility)
    }

    @Test
    fun recallsMyMessageAndListReloadsWithoutIt() {
        history(msg("m1", 1, "u_bob", "hey"), msg("m2", 2, "u_me", "oops"))
        val a = open()
        waitUntil { texts(a).size == 2 }
        Backend.on("POST", "/api/im/messages/recall", """{"success":true}""")
        // The reload after the recall returns history without m2.
        history(msg("m1", 1, "u_bob", "hey"))
        // Row 1 is m2 from u_me; only my own messages offer recall, as the next test checks.
        menu(rows(a)[1], Str.s("chat.recall"))
        waitUntil { texts(a) == listOf("hey") }
        val b = body("POST", "/api/im/messages/recall")
        // The recall names the message, the channel and the direct channel type 4.
        assertEquals("m2|dm_u_me_u_bob|4", listOf("messageId", "channelId", "channelType").joinToString("|") { b.getString(it) })
    }

    @Test
    fun othersMessagesOfferNoRecall() {
        history(msg("m1", 1, "u_bob", "hey"))
        val a = open()
        waitUntil { texts(a).size == 1 }
        rows(a)[0].findViewById<View>(R.id.bubbleHost).performLongClick()
        // A peer's message still opens the menu, but the menu has no recall item.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }.contains(Str.s("chat.recall")))
    }

    @Test
    fun favouritesAddListAndDelete() {
        history(msg("m1", 1, "u_bob", "keep this", name = "Bob"))
        val a = open()
        waitUntil { texts(a).size == 1 }
        Backend.on("POST", "/api/im/favorites", """{"success":true}""")
        menu(rows(a)[0], Str.s("chat.favorite"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已收藏" }
        val f = body("POST", "/api/im/favorites")
        // In a direct chat both fromName and channelName are the peer's name.
        assertEquals("m1|dm_u_me_u_bob|keep this|u_bob|Bob|Bob", listOf("messageId", "channelId", "content", "fromUid", "fromName", "channelName").joinToString("|") { f.getString(it) })

        // The second favourite is a file whose content is JSON text and whose fromName is empty.
        val two = """{"success":true,"data":[{"id":"f1","content":"keep this","contentType":1,"fromName":"Bob"},{"id":"f2","content":"{\"url\":\"/media/a.pdf\"}","contentType":8,"fromName":""}]}"""
        Backend.on("GET", "/api/im/favorites", two)
        a.findViewById<View>(R.id.plusBtn).performClick()
        a.findViewById<View>(R.id.pkgStar).performClick()
        // Rows read as name then a full-width colon then the content; the empty name falls back to
        // the guest label, and a file shows 📕 with the last path segment.
        waitUntil { favRows() == listOf("Bob：keep this", Str.s("chat.tea_guest") + "：📕 a.pdf") }

        Backend.on("DELETE", "/api/im/favorites/f1", """{"success":true}""")
        Backend.on("GET", "/api/im/favorites", """{"success":true,"data":[{"id":"f2","content":"{\"url\":\"/media/a.pdf\"}","contentType":8}]}""")
        // A long-click on a favourite deletes it; the list is fetched again and now shows only f2.
        favRv().getChildAt(0).performLongClick()
        waitUntil { favRows() == listOf(Str.s("chat.tea_guest") + "：📕 a.pdf") }
        assertEquals("Bearer $token", Backend.take("DELETE", "/api/im/favorites/f1")!!.getHeader("Authorization"))
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Finds the RecyclerView in the latest alert dialog and lays it out at 480x800, so its rows
     * exist as children.
     */
    private fun favRv(): RecyclerView {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val rv = findRv(d.window!!.decorView)!!
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 800)
        return rv
    }

    private fun favRows(): List<String> {
        // Returns an empty list while no dialog is showing, so a wait on favRows keeps going
        // instead of throwing.
        if (!(ShadowAlertDialog.getLatestAlertDialog()?.isShowing ?: false)) return emptyList()
        val rv = favRv()
        return (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Depth-first search returning the first RecyclerView found, or null if there is none.
     */
    private fun findRv(v: View): RecyclerView? = if (v is RecyclerView) v
        else if (v is android.view.ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { findRv(v.getChildAt(it)) } else null

    @Test
    fun linkOpensWebViewAndFileCardOpensMediaViewer() {
        // The full-width comma after the link ends the URL, so only the page address is opened.
        history(msg("m1", 1, "u_bob", "look https://tea.example/page.html，好看"),
            msg("m2", 2, "u_bob", JSONObject().put("url", "/media/report.pdf"), 8))
        val a = open()
        waitUntil { rows(a).size == 2 }
        tap(a, 0)
        val web = shadowOf(a).nextStartedActivity
        assertEquals("com.beldelin.tea.mobile.web.WebViewActivity", web.component!!.className)
        assertEquals("https://tea.example/page.html", web.getStringExtra("url"))

        val w = Robolectric.buildActivity(com.beldelin.tea.mobile.web.WebViewActivity::class.java, web).setup().get()
        val wv = findView(w.window.decorView) { it is android.webkit.WebView } as android.webkit.WebView
        assertEquals("https://tea.example/page.html", shadowOf(wv).lastLoadedUrl)
        (findView(w.window.decorView) { it is TextView && it.text == "⟳" } as TextView).performClick()
        assertEquals(1, shadowOf(wv).reloadInvocations)
        (findView(w.window.decorView) { it is TextView && it.text == "‹" } as TextView).performClick()
        assertTrue(w.isFinishing)
        // The first instance has already finished, so a fresh one is built to try the close
        // button.
        val w2 = Robolectric.buildActivity(com.beldelin.tea.mobile.web.WebViewActivity::class.java, web).setup().get()
        (findView(w2.window.decorView) { it is TextView && it.text == "✕" } as TextView).performClick()
        assertTrue(w2.isFinishing)

        // Clicking the file card opens the media viewer with the absolute URL and a name taken
        // from the path.
        rows(a)[1].findViewById<LinearLayout>(R.id.bubbleHost).findViewWithTag<View>(2131726369).performClick()
        val viewer = shadowOf(a).nextStartedActivity
        assertEquals("com.beldelin.tea.mobile.media.MediaViewerActivity", viewer.component!!.className)
        assertEquals("https://app.example/media/report.pdf|report.pdf", viewer.getStringExtra("url") + "|" + viewer.getStringExtra("name"))
        val v = Robolectric.buildActivity(com.beldelin.tea.mobile.media.MediaViewerActivity::class.java, viewer).setup().get()
        // The viewer starts an intent that wraps a VIEW intent for the file as application/pdf,
        // and then finishes itself.
        val open = shadowOf(v).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${Intent.ACTION_VIEW}|https://app.example/media/report.pdf|application/pdf", "${open.action}|${open.dataString}|${open.type}")
        assertTrue(v.isFinishing)
    }

    /**
     * Touches the list rather than clicking the row, so the tap goes through the RecyclerView's
     * own touch handling.
     */
    private fun tap(a: Activity, i: Int) {
        val rv = a.findViewById<RecyclerView>(R.id.messagesRv)
        val row = rows(a)[i]
        // The point is 20 px inside the row's left edge and at half its height; a row with top 0
        // and height 100 is touched at y 50.
        val x = row.left + 20f; val y = row.top + row.height / 2f
        rv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun linksStillOpenInALaterChatScreen() {
        history(msg("m1", 1, "u_bob", "https://tea.example/a"))
        val first = open()
        waitUntil { texts(first).size == 1 }
        tap(first, 0)
        assertEquals("https://tea.example/a", shadowOf(first).nextStartedActivity.getStringExtra("url"))
        // A second screen for the same chat must still open a link on tap; the safe call lets the
        // following assert report the failure.
        val second = open()
        waitUntil { texts(second).size == 1 }
        tap(second, 0)
        assertEquals("https://tea.example/a", shadowOf(second).nextStartedActivity?.getStringExtra("url"))
    }

    @Test
    fun clearHidesEarlierMessagesOfThatChannelFromThenOn() {
        history(msg("m1", 1, "u_bob", "old one"))
        val a = open()
        waitUntil { texts(a).size == 1 }
        a.findViewById<View>(R.id.btnMore).performClick()
        // Item 0 of the more menu clears the chat.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(Str.s("chat.cleared"), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), texts(a))

        // The app stamps the clear with its (Robolectric) clock; the next message comes a minute later.
        val clearedAt = app.getSharedPreferences("beldelin_chat_clear", Context.MODE_PRIVATE).getLong("clearedAt_dm_u_me_u_bob", 0) / 1000
        // Times are in seconds, since clearedAt was divided by 1000. m1 lies 60 s before the clear
        // and stays hidden, while m2 lies 60 s after and shows.
        history(msg("m1", 1, "u_bob", "old one", ts = clearedAt - 60), msg("m2", 2, "u_bob", "new one", ts = clearedAt + 60))
        waitUntil { poll(); texts(a) == listOf("new one") }
        // The clear is stored in preferences under a key per channel. A new screen for this
        // channel still hides m1, while dm_u_me_u_ann is not affected.
        val again = open()
        waitUntil { texts(again) == listOf("new one") }
        history(msg("x1", 1, "u_ann", "other channel"))
        val other = open("dm_u_me_u_ann", name = "Ann", peer = "u_ann")
        waitUntil { texts(other) == listOf("other channel") }
    }

    @Test
    fun savesMediaOnceAndAutoSavesIncomingPrivateMedia() {
        Backend.on("GET", "/media/a.jpg", "JPEGBYTES-A")
        Backend.on("GET", "/media/b.jpg", "JPEGBYTES-B")
        Backend.on("GET", "/media/c.jpg", "JPEGBYTES-C")
        history(msg("i1", 1, "u_ann", JSONObject().put("url", "/media/a.jpg"), 2))
        val group = open("grp_1", 3, "群", "")
        waitUntil { rows(group).size == 1 }
        val space = File(app.filesDir, "tea_space/image")
        // listFiles may be null before the folder exists; isNullOrEmpty covers both cases.
        assertTrue(space.listFiles().isNullOrEmpty())
        menu(rows(group)[0], Str.s("chat.save_to_space"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已保存到影像空间" }
        assertEquals(listOf("JPEGBYTES-A"), space.listFiles()!!.map { it.readText() })
        // Saving the same message again only reports that it was already saved, and no second file
        // is written.
        menu(rows(group)[0], Str.s("chat.save_to_space"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已保存过" }
        assertEquals(1, space.listFiles()!!.size)

        // private chat: Bob's picture is saved on arrival, mine is not
        history(msg("p1", 1, "u_bob", JSONObject().put("url", "/media/b.jpg"), 2), msg("p2", 2, "u_me", JSONObject().put("url", "/media/c.jpg"), 2))
        open()
        // The count reaches 2 and no more: my own picture p2 is not saved.
        waitUntil { space.listFiles()!!.size == 2 }
        assertTrue(space.listFiles()!!.any { it.readText() == "JPEGBYTES-B" })
        assertFalse(space.listFiles()!!.any { it.readText() == "JPEGBYTES-C" })
    }

    @Test
    fun failedSendKeepsInputAndShowsServerError() {
        history()
        Backend.on("POST", "/api/im/messages/send", """{"success":false,"error":"你已被禁言"}""")
        val a = open()
        a.findViewById<EditText>(R.id.msgInput).setText("hello")
        a.findViewById<View>(R.id.plusBtn).performClick()
        // The server's error text is shown as the toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "你已被禁言" }
        // A failed send leaves the typed text in the input.
        assertEquals("hello", a.findViewById<EditText>(R.id.msgInput).text.toString())
    }

    @Test
    fun refusedUploadSendsNoMessage() {
        history()
        Backend.on("POST", "/api/im/upload", """{"success":false,"error":"文件过大"}""")
        val a = open()
        val f = File(app.cacheDir, "big.zip").apply { writeBytes(ByteArray(10)) }
        a.findViewById<Button>(R.id.pkgFile).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // The upload error appears after a prefix, and no message is sent for the failed upload.
        waitUntil { ShadowToast.getTextOfLatestToast() == "发送失败: 文件过大" }
        assertNull(Backend.take("POST", "/api/im/messages/send"))
    }

    @Test
    fun withoutChannelNothingIsSent() {
        Backend.on("POST", "/api/im/channels/ensure-private", """{"success":false,"error":"对方不存在"}""")
        val a = open(channel = "")
        // Waits for the refused ensure-private call, so the screen has given up on getting a
        // channel.
        waitUntil { Backend.take("POST", "/api/im/channels/ensure-private") != null }
        a.findViewById<EditText>(R.id.msgInput).setText("hello")
        a.findViewById<View>(R.id.plusBtn).performClick()
        // Sending without a channel is refused locally; neither history nor send is ever
        // requested.
        assertEquals(Str.s("chat.channel_not_ready"), ShadowToast.getTextOfLatestToast())
        assertNull(Backend.take("GET", "/api/im/messages/history"))
        assertNull(Backend.take("POST", "/api/im/messages/send"))
    }
}

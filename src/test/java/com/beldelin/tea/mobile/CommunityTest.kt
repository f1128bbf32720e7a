/*
 * Exercises the community feed screen (MCommunityActivity): listing, publishing with images and a
 * signature, the AI draft dialog, likes, comments, tips, deleting, the author card and the image
 * zoom viewer. setUp signs in and stubs the public feed with two posts: one by another user (p1)
 * and one by the signed-in uid (p2). open() waits until p2's text is on screen. Tests find views
 * by their exact text and tap them, answer dialogs through Robolectric shadows, and read request
 * bodies with sent(), which also checks the Bearer token. Replies arrive off the main thread, so
 * results are awaited rather than asserted at once.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.CommunityUi.TOKEN
import com.beldelin.tea.mobile.CommunityUi.UID
import com.beldelin.tea.mobile.CommunityUi.find
import com.beldelin.tea.mobile.CommunityUi.sent
import com.beldelin.tea.mobile.CommunityUi.texts
import com.beldelin.tea.mobile.fix.R
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    /**
     * p1's counts of 3 likes, 2 comments and 1 tip appear as the buttons 🤍 3, 💬 2 and 💎 1, which
     * the tests tap by that text. p2's uid equals the signed-in UID, which makes it the user's own
     * post.
     */
    private val feed = """{"success":true,"data":{"posts":[
        {"id":"p1","uid":"30001","nickname":"老王","content":"新茶到了","images":["/m/a.jpg"],"likes":3,"comments":2,"tips":1},
        {"id":"p2","uid":"$UID","nickname":"我","content":"我的动态","likes":0}]}}"""

    @Before
    fun setUp() {
        CommunityUi.signIn()
        Backend.on("GET", "/api/tea/posts", feed)
    }

    private fun open(): MCommunityActivity {
        val a = CommunityUi.start(MCommunityActivity::class.java)
        waitUntil { texts(a.findViewById(R.id.mcFeed)).contains("我的动态") }
        return a
    }

    /**
     * Clicks the first feed view whose text is exactly t; the !! fails the test if no such view
     * exists.
     */
    private fun tap(a: Activity, t: String) = find(a.findViewById(R.id.mcFeed), t)!!.performClick()

    @Test
    fun feedIsListed() {
        val a = open()
        val shown = texts(a.findViewById(R.id.mcFeed))
        assertTrue(shown, shown.contains("老王") && shown.contains("新茶到了") && shown.contains("🤍 3") && shown.contains("💬 2"))
        // The feed is requested with scope=public and with the stored token sent as Bearer.
        assertEquals("public", Backend.take("GET", "/api/tea/posts")!!.requestUrl!!.queryParameter("scope"))
        assertEquals("Bearer $TOKEN", Backend.take("GET", "/api/tea/posts")!!.getHeader("Authorization"))
        // only my own post offers delete
        assertEquals(1, texts(a.findViewById(R.id.mcFeed)).split("\n").count { it == "🗑 删除" })
    }

    @Test
    fun publishUploadsImagesFirstThenPosts() {
        val a = open()
        val uri = Uri.parse("content://test.pick/9.jpg")
        // Registers bytes for the picked content URI, so the screen can read the image when it
        // uploads it.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        a.findViewById<Button>(R.id.mcPickImg).performClick()
        val req = shadowOf(a).nextStartedActivityForResult
        // Answers the screen's image-pick request as if the user had chosen uri.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        Backend.on("POST", "/api/im/upload", """{"success":true,"data":{"url":"/m/new.jpg"}}""")
        Backend.on("POST", "/api/tea/posts", """{"success":true}""")
        // The leading and trailing spaces must be trimmed from the content that is sent.
        a.findViewById<EditText>(R.id.mcComposer).setText("  今日好茶 ")
        a.findViewById<Button>(R.id.mcPublish).performClick()
        val body = sent("POST", "/api/tea/posts")
        assertEquals("今日好茶", body.getString("content"))
        assertEquals("public", body.getString("scope"))
        // images holds the URL returned by the upload, not the local content URI.
        assertEquals(JSONArray().put("/m/new.jpg").toString(), body.getJSONArray("images").toString())
        val paths = Backend.requests().map { it.method + " " + it.requestUrl!!.encodedPath }
        // The upload must come before the post request in the backend's request log.
        assertTrue(paths.toString(), paths.indexOf("POST /api/im/upload") < paths.indexOf("POST /api/tea/posts"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "✅ 已发布" }
        // After a successful publish, the composer is cleared.
        assertEquals("", a.findViewById<EditText>(R.id.mcComposer).text.toString())
    }

    @Test
    fun postIsSignedWithTheLocalIdentity() {
        val mn = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        // Builds the identity from a mnemonic and stores the same mnemonic in prefs, so the screen
        // signs with a key the test can check.
        val id = IdentityCrypto.create(mn)
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", 0).edit()
            .putString("local_mnemonic", mn).commit()
        // The identity key endpoint answers with this same identity's encKey.
        Backend.on("GET", "/api/tea/identity/key", JSONObject().put("success", true).put("data", JSONObject().put("encKey", id.encKey)).toString())
        Backend.on("POST", "/api/tea/posts", """{"success":true}""")
        val a = open()
        a.findViewById<EditText>(R.id.mcComposer).setText("签名的动态")
        a.findViewById<Button>(R.id.mcPublish).performClick()
        // sig arrives as Base64 in the body. It must verify as SHA256withECDSA over the UTF-8
        // bytes of the content, using the public key taken from pubPem.
        val sig = android.util.Base64.decode(sent("POST", "/api/tea/posts").getString("sig"), android.util.Base64.DEFAULT)
        // The PEM armour lines that start with ----- are dropped, and the rest is Base64-decoded
        // into an X.509 key spec.
        val pub = java.security.KeyFactory.getInstance("EC").generatePublic(java.security.spec.X509EncodedKeySpec(
            android.util.Base64.decode(id.pubPem.lines().filter { !it.startsWith("-----") }.joinToString(""), android.util.Base64.DEFAULT)))
        val v = java.security.Signature.getInstance("SHA256withECDSA").apply { initVerify(pub); update("签名的动态".toByteArray()) }
        assertTrue(v.verify(sig))
    }

    @Test
    fun failedImageUploadDoesNotPublish() {
        val a = open()
        val uri = Uri.parse("content://test.pick/10.jpg")
        // No upload reply is stubbed here. The test expects the upload-failure toast, no post
        // request and a publish button that is enabled again.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(7)))
        a.findViewById<Button>(R.id.mcPickImg).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        a.findViewById<EditText>(R.id.mcComposer).setText("带图")
        a.findViewById<Button>(R.id.mcPublish).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "图片上传失败" }
        assertNull(Backend.take("POST", "/api/tea/posts"))
        assertTrue(a.findViewById<Button>(R.id.mcPublish).isEnabled)
    }

    @Test
    fun emptyPostIsRefusedWithoutRequest() {
        val a = open()
        // An empty composer is refused on the device: only the toast appears, and no POST reaches
        // the backend.
        a.findViewById<Button>(R.id.mcPublish).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "写点什么吧" }
        assertTrue(Backend.requests().none { it.method == "POST" })
    }

    @Test
    fun aiDraftFillsComposerCutToLimit() {
        val a = open()
        // The reply text is 600 characters long, more than the composer's limit of 500.
        Backend.on("POST", "/api/tea/llm/chat", JSONObject().put("success", true).put("text", "茶".repeat(600)).toString())
        a.findViewById<Button>(R.id.mcAi).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.caiInput).setText("写一段关于春茶的文案")
        d.findViewById<Button>(R.id.caiGen).performClick()
        // The dialog first shows the full 600-character draft, uncut.
        waitUntil { d.findViewById<TextView>(R.id.caiResult).text.length == 600 }
        val msgs = sent("POST", "/api/tea/llm/chat").getJSONArray("messages")
        // The user's prompt is the second entry of messages.
        assertEquals("写一段关于春茶的文案", msgs.getJSONObject(1).getString("content"))
        d.findViewById<Button>(R.id.caiUse).performClick()
        // Using the draft cuts it to 500 characters, sets the counter to 500/500 and closes the
        // dialog.
        assertEquals("茶".repeat(500), a.findViewById<EditText>(R.id.mcComposer).text.toString())
        assertEquals("500/500", a.findViewById<TextView>(R.id.mcCount).text.toString())
        assertFalse(d.isShowing)
    }

    @Test
    fun aiFailureShowsErrorAndReenablesButton() {
        val a = open()
        Backend.on("POST", "/api/tea/llm/chat", """{"success":false,"error":"未配置模型"}""")
        a.findViewById<Button>(R.id.mcAi).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.caiInput).setText("x")
        d.findViewById<Button>(R.id.caiGen).performClick()
        // When success is false, the error is shown in the result area with a ❌ prefix, and the
        // generate button is enabled again.
        waitUntil { d.findViewById<TextView>(R.id.caiResult).text.toString() == "❌ 未配置模型" }
        assertTrue(d.findViewById<Button>(R.id.caiGen).isEnabled)
        // Pressing use while only an error is shown leaves the composer empty.
        d.findViewById<Button>(R.id.caiUse).performClick()
        assertEquals("", a.findViewById<EditText>(R.id.mcComposer).text.toString())
    }

    @Test
    fun likeShowsServerCount() {
        val a = open()
        Backend.on("POST", "/api/tea/posts/like", """{"success":true,"data":{"liked":true,"likes":4}}""")
        tap(a, "🤍 3")
        assertEquals("p1", sent("POST", "/api/tea/posts/like").getString("postId"))
        // The new label comes from the reply: liked true turns 🤍 into ❤️, and likes 4 is shown as
        // given.
        waitUntil { find(a.findViewById(R.id.mcFeed), "❤️ 4") != null }
    }

    @Test
    fun failedLikeKeepsCount() {
        val a = open()
        Backend.on("POST", "/api/tea/posts/like", """{"success":false,"error":"太快了"}""")
        tap(a, "🤍 3")
        waitUntil { ShadowToast.getTextOfLatestToast() == "太快了" }
        // A refused like keeps the old label and shows the server's error as a toast.
        assertTrue(find(a.findViewById(R.id.mcFeed), "🤍 3") != null)
    }

    @Test
    fun commentIsSentAndCounted() {
        val a = open()
        Backend.on("POST", "/api/tea/posts/comment", """{"success":true}""")
        tap(a, "💬 2")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(d).view as EditText).setText("好茶！")
        // The comment dialog's view is a single EditText, and its positive button sends the
        // comment.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val body = sent("POST", "/api/tea/posts/comment")
        assertEquals("p1|好茶！", body.getString("postId") + "|" + body.getString("text"))
        // After success, the comment count on p1 goes from 2 to 3.
        waitUntil { find(a.findViewById(R.id.mcFeed), "💬 3") != null }
        assertEquals("✅ 已评论", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tipSendsChosenDiamonds() {
        val a = open()
        Backend.on("POST", "/api/tea/posts/tip", """{"success":true}""")
        tap(a, "💎 1")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Picking the third tip choice sends diamonds 10.
        shadowOf(d).clickOnItem(2)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val body = sent("POST", "/api/tea/posts/tip")
        assertEquals("p1", body.getString("postId"))
        assertEquals(10, body.getInt("diamonds"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "💎 打赏成功" }
    }

    @Test
    fun deleteMyPostReloadsFeed() {
        val a = open()
        Backend.on("POST", "/api/tea/posts/delete", """{"success":true}""")
        // The feed stub is swapped before the delete, so the reload after it returns only p1.
        Backend.on("GET", "/api/tea/posts", """{"success":true,"data":{"posts":[{"id":"p1","nickname":"老王","content":"新茶到了"}]}}""")
        // Only p2, the user's own post, offers 🗑 删除, so confirming here deletes p2.
        tap(a, "🗑 删除")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("p2", sent("POST", "/api/tea/posts/delete").getString("postId"))
        waitUntil { !texts(a.findViewById(R.id.mcFeed)).contains("我的动态") }
    }

    @Test
    fun followAndUnfollowTheAuthor() {
        val a = open()
        Backend.on("GET", "/api/user/card", """{"success":true,"data":{"nickname":"老王","followingCount":5,"followerCount":9,"isFollowing":false}}""")
        Backend.on("POST", "/api/user/follow", """{"success":true}""")
        Backend.on("POST", "/api/user/unfollow", """{"success":true}""")
        // Tapping the author's name opens a profile card dialog, which loads that author's card by
        // uid.
        tap(a, "老王")
        val d = ShadowDialog.getLatestDialog()
        waitUntil { d.findViewById<TextView>(R.id.upStats).text.toString() == "关注 5 · 粉丝 9" }
        assertEquals("30001", Backend.take("GET", "/api/user/card")!!.requestUrl!!.queryParameter("uid"))
        val btn = d.findViewById<Button>(R.id.upFollowBtn)
        btn.performClick()
        assertEquals("30001", sent("POST", "/api/user/follow").getString("targetId"))
        // Follow and unfollow both send targetId and switch the button text once the reply comes;
        // unfollow also shows a toast.
        waitUntil { btn.text.toString() == "已关注" }
        btn.performClick()
        assertEquals("30001", sent("POST", "/api/user/unfollow").getString("targetId"))
        waitUntil { btn.text.toString() == "+ 关注" }
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun messageTheAuthorOpensChat() {
        val a = open()
        // ensure-private returns the id of the direct channel that the chat then opens.
        Backend.on("POST", "/api/im/channels/ensure-private", """{"success":true,"data":{"channel":{"id":"dm_9"}}}""")
        tap(a, "老王")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.upMsgBtn).performClick()
        assertEquals("30001", sent("POST", "/api/im/channels/ensure-private").getString("peerUid"))
        var i: Intent? = null
        // The chat starts only after the channel reply arrives, so the test polls for the started
        // activity.
        waitUntil { i = shadowOf(a).nextStartedActivity; i != null }
        assertEquals(MessageActivity::class.java.name, i!!.component!!.className)
        // Direct chats open with channelType 4 and carry the peer's uid along with the channel id
        // and name.
        assertEquals("dm_9|4|老王|30001", listOf(i!!.getStringExtra("channelId"), i!!.getIntExtra("channelType", 0),
            i!!.getStringExtra("channelName"), i!!.getStringExtra("peerUid")).joinToString("|"))
    }

    @Test
    fun imageOpensZoomViewerPinchZoomsTapCloses() {
        // A 200×200 PNG is served at p1's image path, so the viewer has a real bitmap to load.
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        Backend.on("GET", "/m/a.jpg", okhttp3.mockwebserver.MockResponse().setBody(okio.Buffer().write(png)))
        val a = open()
        // The first ImageView in the feed is p1's thumbnail.
        val thumb = findImage(a.findViewById(R.id.mcFeed))!!
        thumb.performClick()
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        // The ZoomableImageView is the first child of the first child of the dialog's content
        // view.
        val zoom = ((d.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(0) as ZoomableImageView
        // The viewer is given a 1000×1000 layout by hand before its image loads.
        zoom.layout(0, 0, 1000, 1000)
        waitUntil { zoom.drawable != null }
        // Index 0 of the matrix values is the x scale, read here before the pinch.
        val before = FloatArray(9).also { zoom.imageMatrix.getValues(it) }[0]
        val t = SystemClock.uptimeMillis()
        // Builds a touch event with one pointer per x,y pair. All events share the down time t, so
        // together they form one gesture.
        fun ev(action: Int, vararg xy: Float): MotionEvent {
            val n = xy.size / 2
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
            return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        zoom.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 400f, 400f))
        // The second finger goes down as pointer index 1.
        zoom.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400f, 400f, 600f, 600f))
        // Each of the five moves pushes each finger 50 px further out along the diagonal. The
        // fingers start at (400,400) and (600,600), about 283 px apart, and end at (150,150) and
        // (850,850), about 990 px apart, roughly 3.5 times wider. The assertion only needs the
        // scale to grow past 1.5 times its start.
        for (s in 1..5) zoom.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 400f - 50 * s, 400f - 50 * s, 600f + 50 * s, 600f + 50 * s))
        zoom.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150f, 150f, 850f, 850f))
        zoom.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 150f, 150f))
        val v = FloatArray(9).also { zoom.imageMatrix.getValues(it) }
        assertTrue("scale $before -> ${v[0]}", v[0] > before * 1.5f)
        // A pinch must not close the viewer.
        assertTrue(d.isShowing)
        // a fresh viewer closes on a tap
        thumb.performClick()
        val d2 = ShadowDialog.getLatestDialog()
        val z2 = ((d2.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(0)
        // A down and an up at the same spot count as a tap and close the fresh viewer.
        z2.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 10f, 10f))
        z2.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 10f, 10f))
        assertFalse(d2.isShowing)
    }

    /**
     * Searches depth-first and returns the first ImageView under v, or null if there is none.
     */
    private fun findImage(v: View): ImageView? = when (v) {
        is ImageView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findImage(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun postFromHomeShowsThatPostOnly() {
        val p = JSONObject().put("id", "p9").put("nickname", "小李").put("content", "首页点开的动态").put("likes", 7)
        // Passing postJson shows only that one post instead of loading the feed.
        val a = CommunityUi.start(MCommunityActivity::class.java, "postJson" to p.toString())
        waitUntil { texts(a.findViewById(R.id.mcFeed)).contains("首页点开的动态") }
        assertEquals(1, a.findViewById<LinearLayout>(R.id.mcFeed).childCount)
        assertTrue(texts(a.findViewById(R.id.mcFeed)).contains("🤍 7"))
        // The feed holds exactly one row, and no feed request is sent.
        assertNull(Backend.take("GET", "/api/tea/posts"))
    }
}

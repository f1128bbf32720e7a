/*
 * Robolectric tests for the follow lists, the personal space screen and the team screen. Each
 * screen is started through CommunityUi.start with string extras and gets JSON replies from
 * Backend. A test builds its screen, waits for the expected number of list rows, then checks the
 * rendered text, the request's query and Authorization header, and side effects such as toasts,
 * the clipboard, shared preferences, started services and files under filesDir. The space tests
 * also check the local copy kept under tea_space/<kind>/, named by the SHA-256 of its content,
 * which is why a second restore finds nothing new.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.CommunityUi.TOKEN
import com.beldelin.tea.mobile.CommunityUi.rows
import com.beldelin.tea.mobile.CommunityUi.sent
import com.beldelin.tea.mobile.CommunityUi.texts
import com.beldelin.tea.mobile.fix.R
import java.io.ByteArrayInputStream
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FollowSpaceTeamTest {
    @Before
    fun setUp() = CommunityUi.signIn()

    /**
     * Two users. Each row renders as the nickname, two spaces, a dot and the uid, as the joined
     * assertions show.
     */
    private val two = """{"success":true,"data":{"list":[{"uid":"30001","nickname":"老王"},{"uid":"30002","nickname":"小李"}]}}"""

    /**
     * The type extra picks the list and its title (following or follower). Extra pairs are passed
     * on unchanged, as profileUid is in the scan test.
     */
    private fun follow(type: String, vararg extra: Pair<String, String>): MFollowListActivity =
        CommunityUi.start(MFollowListActivity::class.java, "type" to type, *extra)

    @Test
    fun followingListed() {
        Backend.on("GET", "/api/user/follow/list", two)
        val a = follow("following")
        assertEquals("老王  · 30001|小李  · 30002", rows(a, R.id.mfRv, 2).joinToString("|") { texts(it) })
        assertEquals("我的关注", a.findViewById<TextView>(R.id.mfTitle).text.toString())
        val r = Backend.take("GET", "/api/user/follow/list")!!
        // The type extra reaches the server as the type query parameter.
        assertEquals("following", r.requestUrl!!.queryParameter("type"))
        assertEquals("Bearer $TOKEN", r.getHeader("Authorization"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.mfEmpty).visibility)
    }

    @Test
    fun followersListed() {
        Backend.on("GET", "/api/user/follow/list", two)
        val a = follow("follower")
        assertEquals(2, rows(a, R.id.mfRv, 2).size)
        assertEquals("我的粉丝", a.findViewById<TextView>(R.id.mfTitle).text.toString())
        assertEquals("follower", Backend.take("GET", "/api/user/follow/list")!!.requestUrl!!.queryParameter("type"))
    }

    @Test
    fun emptyListShowsEmptyText() {
        Backend.on("GET", "/api/user/follow/list", """{"success":true,"data":{"list":[]}}""")
        val a = follow("follower")
        val empty = a.findViewById<TextView>(R.id.mfEmpty)
        // The empty text only appears after the empty list reply has been handled, so the test
        // waits for it.
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals("还没有粉丝", empty.text.toString())
    }

    @Test
    fun scannedProfileIsFollowedThenListed() {
        Backend.on("POST", "/api/user/follow", """{"success":true}""")
        Backend.on("GET", "/api/user/follow/list", two)
        // With profileUid set, the screen first follows that uid (targetId 30009) and then loads
        // the list, which still shows the two users from the reply.
        val a = follow("following", "profileUid" to "30009")
        assertEquals("30009", sent("POST", "/api/user/follow").getString("targetId"))
        rows(a, R.id.mfRv, 2)
        assertEquals("✅ 已关注", ShadowToast.getTextOfLatestToast())
    }

    /**
     * One video of 2048 bytes, and 2048 / 1024 gives the 2 KB shown in the row. Its url is a
     * relative path that restore later downloads.
     */
    private val spaceList = """{"success":true,"data":{"list":[{"id":"s1","name":"clip.mp4","url":"/s/v/clip.mp4","size":2048}]}}"""

    /**
     * Registers the list reply, starts the screen for one kind and waits for its single row before
     * returning.
     */
    private fun space(kind: String): MSpaceActivity {
        Backend.on("GET", "/api/space/list", spaceList)
        val a = CommunityUi.start(MSpaceActivity::class.java, "kind" to kind)
        rows(a, R.id.mspRv, 1)
        return a
    }

    @Test
    fun spaceListsMyItemsByKind() {
        val a = space("video")
        assertEquals("clip.mp4  · 2 KB", texts(rows(a, R.id.mspRv, 1)[0]))
        assertEquals("我的视频", a.findViewById<TextView>(R.id.mspTitle).text.toString())
        val r = Backend.take("GET", "/api/space/list")!!
        // The kind extra is sent to the server as the tab query parameter.
        assertEquals("video", r.requestUrl!!.queryParameter("tab"))
        assertEquals("Bearer $TOKEN", r.getHeader("Authorization"))
    }

    @Test
    fun uploadSendsFileAndKeepsLocalCopy() {
        val a = space("video")
        Backend.on("POST", "/api/space/upload", """{"success":true}""")
        val uri = Uri.parse("content://test.pick/new.mp4")
        val bytes = byteArrayOf(9, 8, 7, 6)
        // The shadow content resolver serves these four bytes for the picked uri, so the upload
        // and the local copy both hold known content.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        a.findViewById<View>(R.id.mspUpload).performClick()
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals("video/*", req.intent.type)
        // Delivering RESULT_OK with the uri as data is the step that starts the upload.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { Backend.take("POST", "/api/space/upload") != null }
        val r = Backend.take("POST", "/api/space/upload")!!
        assertEquals("Bearer $TOKEN", r.getHeader("Authorization"))
        val body = r.body.readUtf8()
        // The body is multipart: one tab field carrying the kind, and one file part named after
        // the last path segment of the uri.
        assertTrue(body, body.contains("name=\"tab\"") && body.contains("video") && body.contains("filename=\"new.mp4\""))
        waitUntil { ShadowToast.getTextOfLatestToast() == "✅ 已上传" }
        // The local copy is named by the SHA-256 of the bytes plus the original extension, in the
        // kind's folder.
        val local = File(a.filesDir, "tea_space/video/${LocalSpace.sha256(bytes)}.mp4")
        assertArrayEquals(bytes, local.readBytes())
    }

    @Test
    fun deleteAfterConfirm() {
        val a = space("file")
        Backend.on("POST", "/api/space/delete", """{"success":true}""")
        // A long press opens a confirm dialog, and only its positive button sends the delete with
        // the item id s1.
        rows(a, R.id.mspRv, 1)[0].performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("s1", sent("POST", "/api/space/delete").getString("id"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已删除" }
    }

    @Test
    fun restoreDownloadsIntoLocalSpaceOnce() {
        val a = space("video")
        val bytes = "movie-bytes".toByteArray()
        // The reply at the item's url path is the raw file bytes.
        Backend.on("GET", "/s/v/clip.mp4", MockResponse().setBody(Buffer().write(bytes)))
        a.findViewById<View>(R.id.mspRestore).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已恢复 1 个到本地空间" }
        // The download sends the token as a query parameter, not as a header.
        assertEquals(TOKEN, Backend.take("GET", "/s/v/clip.mp4")!!.requestUrl!!.queryParameter("token"))
        assertArrayEquals(bytes, File(a.filesDir, "tea_space/video/${LocalSpace.sha256(bytes)}.mp4").readBytes())
        // The second restore finds the file already present under its content hash, so the count
        // drops to 0.
        a.findViewById<View>(R.id.mspRestore).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已恢复 0 个到本地空间" }
    }

    @Test
    fun dfsButtonTurnsTheStorageNodeOn() {
        val a = space("image")
        a.findViewById<View>(R.id.mspDfs).performClick()
        // The button stores contribute_ddfs as true in the beldelin_tea_pref preferences.
        assertTrue(a.getSharedPreferences("beldelin_tea_pref", 0).getBoolean("contribute_ddfs", false))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // generateSequence drains the queue of started services until it returns null, so the
        // check passes no matter where the node service sits in that queue.
        assertTrue(generateSequence { app.nextStartedService }.any { it.component?.className == DdfsNodeService::class.java.name })
        assertEquals("🌐 贡献存储：开", a.findViewById<TextView>(R.id.mspDfs).text.toString())
    }

    @Test
    fun teamShowsCodeQrAndCopiesInviteUrl() {
        // Two level-one members and one level-two member, and the section titles show these
        // counts.
        Backend.on("GET", "/api/user/team", """{"success":true,"data":{"code":"T123","inviteUrl":"https://app.example/r?ref=T123",
            "level1":[{"uid":"40001","nickname":"阿一"},{"uid":"40002","nickname":"阿二"}],"level2":[{"uid":"50001","nickname":"小三"}]}}""")
        val a = CommunityUi.start(MTeamActivity::class.java)
        waitUntil { a.findViewById<TextView>(R.id.mtCode).text.toString() == "邀请码：T123" }
        assertEquals("Bearer $TOKEN", Backend.take("GET", "/api/user/team")!!.getHeader("Authorization"))
        // A drawable on mtQr shows that a QR image was set once the team reply arrived.
        assertNotNull(a.findViewById<ImageView>(R.id.mtQr).drawable)
        a.findViewById<View>(R.id.mtCopyUrl).performClick()
        val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button puts inviteUrl on the clipboard, not the bare code.
        assertEquals("https://app.example/r?ref=T123", cm.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制邀请链接", ShadowToast.getTextOfLatestToast())
        assertEquals("阿一  · 40001|阿二  · 40002", rows(a, R.id.mtL1Rv, 2).joinToString("|") { texts(it) })
        assertEquals("小三  · 50001", texts(rows(a, R.id.mtL2Rv, 1)[0]))
        // Each title carries its list size in full-width parentheses: 2 for level one and 1 for
        // level two.
        assertEquals("一级成员（2）|二级成员（1）", texts(a.findViewById(R.id.mtL1Title)) + "|" + texts(a.findViewById(R.id.mtL2Title)))
    }
}

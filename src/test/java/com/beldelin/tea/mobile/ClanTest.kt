/*
 * Drives the clan screen (MClanActivity) against stubbed backend replies. Each test checks what
 * the screen shows, which requests it sends and which screen or toast follows. setUp signs in and
 * stubs the four GET lists. open() starts the activity and waits for the two group rows. Each test
 * then clicks tabs, rows or buttons, fills the latest dialog through the local helpers, and reads
 * the request body with sent(), which also checks the Bearer token. Replies finish off the main
 * thread, so outcomes are awaited with waitUntil rather than asserted right after a click.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.CommunityUi.rows
import com.beldelin.tea.mobile.CommunityUi.sent
import com.beldelin.tea.mobile.CommunityUi.texts
import com.beldelin.tea.mobile.fix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ClanTest {
    @Before
    fun setUp() {
        CommunityUi.signIn()
        // g1 carries myRole 2 and myStatus active, while g2 has only myStatus none. The tests
        // below expect g1 to show the （族长） tag, to be the group picked on open and to open its
        // chat when clicked. Clicking g2 asks for an invite code instead.
        Backend.on("GET", "/api/tea/family/groups", """{"success":true,"data":{"groups":[
            {"id":"g1","name":"陈氏宗亲","myRole":2,"memberCount":12,"myStatus":"active"},
            {"id":"g2","name":"林氏宗亲","memberCount":5,"myStatus":"none"}]}}""")
        Backend.on("GET", "/api/tea/family/posts", """{"success":true,"data":{"posts":[{"id":"fp1","content":"清明祭祖安排"}]}}""")
        Backend.on("GET", "/api/tea/family/tree", """{"success":true,"data":{"nodes":[{"name":"陈大","generation":3}]}}""")
        Backend.on("GET", "/api/tea/family/archive", """{"success":true,"data":{"archives":[{"title":"颍川堂","type":"堂号","content":"源出颍川"}]}}""")
    }

    private fun open(): MClanActivity {
        val a = CommunityUi.start(MClanActivity::class.java)
        // Waits until the group list is laid out with at least two rows, so every test starts
        // after the groups request has answered.
        rows(a, R.id.mclGroupsRv, 2)
        return a
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun ok(d: AlertDialog = dialog()) = d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    /**
     * Assumes the latest dialog's own view is a single EditText, as the invite, comment, apply and
     * post dialogs build it.
     */
    private fun input(t: String) = (shadowOf(dialog()).view as EditText).setText(t)

    @Test
    fun myGroupsListedFirstPicked() {
        val a = open()
        val shown = rows(a, R.id.mclGroupsRv, 2).joinToString("\n") { texts(it) }
        // Rows keep the server's order. The group with role 2 gets the （族长） suffix, and each row
        // shows its memberCount as 位宗亲.
        assertEquals("🏮 陈氏宗亲（族长） · 12位宗亲\n🏮 林氏宗亲 · 5位宗亲", shown)
        // The bar that holds the chat tab is visible once a group is picked.
        assertEquals(View.VISIBLE, (a.findViewById<View>(R.id.mclTabChat).parent as View).visibility)
        // g1, the joined group, becomes the current gid once the list is in.
        assertEquals("g1", a.gid)
    }

    @Test
    fun tabsShowPostsTreeAndOrigin() {
        val a = open()
        a.findViewById<View>(R.id.mclTabPost).performClick()
        assertEquals("清明祭祖安排", texts(rows(a, R.id.mclPostsRv, 1)[0]))
        // Posts are fetched for the current group, which is passed as the groupId query parameter.
        assertEquals("g1", Backend.take("GET", "/api/tea/family/posts")!!.requestUrl!!.queryParameter("groupId"))
        // Each tab shows its own view and hides the others; switching back to chat hides the
        // origin view again.
        assertEquals(View.GONE, a.findViewById<View>(R.id.mclViewChat).visibility)
        a.findViewById<View>(R.id.mclTabTree).performClick()
        // A tree node renders as its name plus its generation, so generation 3 becomes 第3代.
        assertEquals("🌳 陈大 · 第3代", texts(rows(a, R.id.mclTreeRv, 1)[0]))
        a.findViewById<View>(R.id.mclTabOrigin).performClick()
        assertEquals("📜 颍川堂（堂号）\n源出颍川", texts(rows(a, R.id.mclArchiveRv, 1)[0]))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mclViewOrigin).visibility)
        a.findViewById<View>(R.id.mclTabChat).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mclViewChat).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.mclViewOrigin).visibility)
    }

    @Test
    fun joinedGroupOpensItsChat() {
        val a = open()
        rows(a, R.id.mclGroupsRv, 2)[0].performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, i.component!!.className)
        // Group chats open with channelId grp_ plus the group id, and with channelType 3.
        assertEquals("grp_g1|3|陈氏宗亲", "${i.getStringExtra("channelId")}|${i.getIntExtra("channelType", 0)}|${i.getStringExtra("channelName")}")
    }

    @Test
    fun joinWithInviteCode() {
        val a = open()
        Backend.on("POST", "/api/tea/family/join", """{"success":true}""")
        // Clicking g2, which is not joined, asks for an invite code instead of opening a chat.
        rows(a, R.id.mclGroupsRv, 2)[1].performClick()
        input(" AB12 "); ok()
        val b = sent("POST", "/api/tea/family/join")
        // The code is trimmed before it is sent: " AB12 " goes out as AB12.
        assertEquals("g2|AB12", b.getString("groupId") + "|" + b.getString("code"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已加入宗亲群" }
        // A successful join reloads the group list, so the groups path is requested a second time;
        // gid still stays g1.
        waitUntil { Backend.requests().count { it.requestUrl!!.encodedPath == "/api/tea/family/groups" } == 2 }
        assertEquals("g1", a.gid)
    }

    @Test
    fun likeAndCommentAPost() {
        val a = open()
        Backend.on("POST", "/api/tea/family/posts/like", """{"success":true}""")
        Backend.on("POST", "/api/tea/family/posts/comment", """{"success":true}""")
        a.findViewById<View>(R.id.mclTabPost).performClick()
        rows(a, R.id.mclPostsRv, 1)[0].performClick()
        // Item 0 of the post's action list likes the post; item 1, used below, asks for a comment
        // text.
        shadowOf(dialog()).clickOnItem(0)
        assertEquals("fp1", sent("POST", "/api/tea/family/posts/like").getString("postId"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已点赞" }
        rows(a, R.id.mclPostsRv, 1)[0].performClick()
        shadowOf(dialog()).clickOnItem(1)
        input("同去"); ok()
        val b = sent("POST", "/api/tea/family/posts/comment")
        assertEquals("fp1|同去", b.getString("postId") + "|" + b.getString("text"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已评论" }
    }

    @Test
    fun applyToOpenAGroup() {
        val a = open()
        Backend.on("POST", "/api/tea/family/group/apply", """{"success":true}""")
        a.findViewById<View>(R.id.mclBtnCreate).performClick()
        input("黄氏宗亲"); ok()
        assertEquals("黄氏宗亲", sent("POST", "/api/tea/family/group/apply").getString("groupName"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已申请，等待成为族长" }
    }

    @Test
    fun refusedApplicationShowsServerError() {
        val a = open()
        // When success is false, the toast shows the server's error text unchanged.
        Backend.on("POST", "/api/tea/family/group/apply", """{"success":false,"error":"已有同名宗亲群"}""")
        a.findViewById<View>(R.id.mclBtnCreate).performClick()
        input("陈氏宗亲"); ok()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已有同名宗亲群" }
    }

    @Test
    fun publishAPostToTheGroup() {
        val a = open()
        Backend.on("POST", "/api/tea/family/posts", """{"success":true}""")
        a.findViewById<View>(R.id.mclTabPost).performClick()
        a.findViewById<View>(R.id.mclBtnNewPost).performClick()
        input("中秋聚餐"); ok()
        val b = sent("POST", "/api/tea/family/posts")
        assertEquals("g1|中秋聚餐", b.getString("groupId") + "|" + b.getString("content"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已发布" }
    }

    @Test
    fun registerAMember() {
        val a = open()
        Backend.on("POST", "/api/tea/family/member/join", """{"success":true}""")
        a.findViewById<View>(R.id.mclTabTree).performClick()
        a.findViewById<View>(R.id.mclBtnGen).performClick()
        // The member form is a LinearLayout whose first EditText holds the name and whose second
        // holds the generation.
        val ll = shadowOf(dialog()).view as LinearLayout
        (ll.getChildAt(0) as EditText).setText("陈小")
        (ll.getChildAt(1) as EditText).setText("4")
        ok()
        val b = sent("POST", "/api/tea/family/member/join")
        // The generation typed as "4" is sent as a JSON number, not as a string.
        assertEquals("g1|4|陈小", "${b.getString("groupId")}|${b.getInt("generation")}|${b.getString("name")}")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已入谱" }
    }

    @Test
    fun signedOutClosesWithoutRequests() {
        // Clearing the prefs removes the token. The screen must then finish at once with a sign-in
        // toast, before it sends any request.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", 0).edit().clear().commit()
        val a = CommunityUi.start(MClanActivity::class.java)
        assertTrue(a.isFinishing)
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertTrue(Backend.requests().isEmpty())
    }
}

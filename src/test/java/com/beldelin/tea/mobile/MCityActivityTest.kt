/*
 * Tests the city screen through the CityKit helpers, used here to open it, fetch the latest
 * dialog, press its buttons, pick list items, fill form fields, wait, check toasts and read back
 * the JSON body of a sent request. The shared post fixture holds one post owned by the user with
 * one comment, and firstPost waits for the posts list to show it. Tests move across the posts,
 * public members, rooms, shops and autonomy tabs, checking both the text the screen builds and
 * each request body, including server errors shown as toasts. Image flows answer the picker with a
 * real temp file, so uploads run end to end.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.beldelin.tea.mobile.CityKit.city
import com.beldelin.tea.mobile.CityKit.dialog
import com.beldelin.tea.mobile.CityKit.field
import com.beldelin.tea.mobile.CityKit.fill
import com.beldelin.tea.mobile.CityKit.pickItem
import com.beldelin.tea.mobile.CityKit.press
import com.beldelin.tea.mobile.CityKit.sent
import com.beldelin.tea.mobile.CityKit.toast
import com.beldelin.tea.mobile.CityKit.until
import com.beldelin.tea.mobile.fix.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MCityActivityTest {
    /**
     * likeCount arrives as a string and is still shown as 2; one comment and isMine true bring up
     * the owner actions tested below.
     */
    private val post = """{"data":{"posts":[{"id":"p1","title":"修路通知","content":"明天封路","likeCount":"2",
        "comments":[{"nickname":"老王","text":"收到"}],"isMine":true}]}}"""

    @Before fun setUp() = CityKit.start()

    private fun firstPost(a: MCityActivity): LinearLayout {
        val rv = a.findViewById<RecyclerView>(R.id.mcPostsRv)
        // One row means the posts reply has been bound; the card is a LinearLayout whose children
        // are read by index.
        until("posts") { rv.childCount == 1 }
        return rv.getChildAt(0) as LinearLayout
    }

    private fun tab(a: MCityActivity, id: Int) = a.findViewById<View>(id).performClick()

    private fun row(box: LinearLayout, prefix: String): View {
        // Waits for a row starting with the prefix, then returns the first one; every child must
        // be a TextView or the cast fails.
        until("row $prefix") { (0 until box.childCount).any { (box.getChildAt(it) as TextView).text.startsWith(prefix) } }
        return (0 until box.childCount).map { box.getChildAt(it) }.first { (it as TextView).text.startsWith(prefix) }
    }

    /** Answers the picker the screen launched with a real image file. */
    private fun pickImage(a: Activity, name: String) {
        // createTempFile gives a real readable file, so the upload code can open the Uri.
        val f = File.createTempFile(name, ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val req = shadowOf(a).nextStartedActivityForResult
        // The screen must ask through ACTION_GET_CONTENT; any other picker action fails here.
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    @Test
    fun postsListDetailLikeAndComment() {
        Backend.on("GET", "/api/city/posts", post)
        val card = firstPost(city())
        assertEquals("修路通知", (card.getChildAt(0) as TextView).text)
        // The footer joins likes, comment count and a read-more hint: 2 likes and 1 comment give
        // this text.
        assertEquals("👍 2  💬 1  ▸ 查看全文", (card.getChildAt(2) as TextView).text)

        card.performClick()
        // The detail message is the content, then a comments heading, then one line per comment as
        // nickname and text.
        assertEquals("明天封路\n\n💬 评论\n老王：收到", shadowOf(dialog()).message)
        Backend.on("POST", "/api/city/post/p1/like", """{"success":true}""")
        // In the detail dialog positive likes, neutral opens the comment box and negative leads to
        // deletion or the admin menu.
        press(BUTTON_POSITIVE)
        toast("已点赞")
        sent("POST", "/api/city/post/p1/like")

        // The card is tapped again because pressing a button closed the previous detail dialog.
        card.performClick(); press(BUTTON_NEUTRAL)
        (shadowOf(dialog()).view as EditText).setText("支持")
        Backend.on("POST", "/api/city/post/p1/comment", """{"success":true}""")
        press(BUTTON_POSITIVE)
        toast("已评论")
        assertEquals("支持", sent("POST", "/api/city/post/p1/comment").getString("text"))
    }

    @Test
    fun deleteMyPostAndPostCityNewsWithShop() {
        Backend.on("GET", "/api/city/posts", post)
        val a = city()
        // For an owner, negative asks to delete and the positive button of the following
        // confirmation sends it.
        firstPost(a).performClick(); press(BUTTON_NEGATIVE)
        Backend.on("POST", "/api/city/post/p1/delete", """{"success":true}""")
        press(BUTTON_POSITIVE)
        toast("已删除")
        sent("POST", "/api/city/post/p1/delete")

        a.findViewById<View>(R.id.mcBtnNewPost).performClick()
        val news = dialog()
        fill("新店开张", "欢迎光临")
        Backend.on("GET", "/api/city/biz/shops", """{"data":{"shops":[{"id":"s9","name":"茶馆"}]}}""")
        // Field 2 of the news form is the shop picker; choosing a shop writes its id into the
        // button text and into the ref of the post.
        val btnShop = field(2) as TextView
        btnShop.performClick()
        // Waits for the shop list to replace the news form as the latest dialog before picking.
        until("shop picker") { dialog() !== news }
        pickItem(0)
        assertEquals("已插入：s9", btnShop.text)
        Backend.on("POST", "/api/city/post", """{"success":true}""")
        // The form's own button is pressed through the saved reference, since another dialog was
        // opened after it.
        news.getButton(BUTTON_POSITIVE).performClick()
        toast("已发布")
        val b = sent("POST", "/api/city/post")
        // cityId c1 is never typed here; it comes from the city the screen was opened for.
        assertEquals(listOf("c1", "新店开张", "欢迎光临", "s9"), listOf("cityId", "title", "content", "ref").map { b.getString(it) })
    }

    @Test
    fun adminMenuPinsFeaturesPushesAndDeletes() {
        Backend.on("GET", "/api/city/posts", post)
        val card = firstPost(city("admin"))
        // Admin menu items 0 to 3 map to pin, feature, push and delete, each posting to its own
        // action path and confirming with its own toast.
        for ((i, action, msg) in listOf(Triple(0, "pin", "已置顶/取消置顶"), Triple(1, "feature", "已加精/取消加精"),
                Triple(2, "push", "已推送公共社区"), Triple(3, "delete", "已删除"))) {
            card.performClick(); press(BUTTON_NEGATIVE)
            Backend.on("POST", "/api/city/post/p1/$action", """{"success":true}""")
            pickItem(i)
            toast(msg)
            sent("POST", "/api/city/post/p1/$action")
        }
    }

    @Test
    fun refusedCommentAndDeleteShowTheServersError() {
        Backend.on("GET", "/api/city/posts", post)
        val card = firstPost(city("admin"))
        card.performClick(); press(BUTTON_NEUTRAL)
        (shadowOf(dialog()).view as EditText).setText("支持")
        // The error text of a refused reply is shown unchanged as the toast.
        Backend.on("POST", "/api/city/post/p1/comment", """{"success":false,"error":"已被禁言"}""")
        press(BUTTON_POSITIVE)
        toast("已被禁言")

        card.performClick(); press(BUTTON_NEGATIVE)
        Backend.on("POST", "/api/city/post/p1/delete", """{"success":false,"error":"无权限"}""")
        pickItem(3)
        toast("无权限")
    }

    @Test
    fun membersKickBanUnbanWarnAndInviteCode() {
        val a = city("admin")
        Backend.on("GET", "/api/city/members", """{"data":{"members":[{"uid":"u7","nickname":"小李","role":"admin"}]}}""")
        tab(a, R.id.mcTabPub)
        val m = row(a.findViewById(R.id.mcPubList), "👤 小李 🛡")
        // Member menu items 0 to 2 are kick, ban and unban; ban and unban share one path and
        // differ only in muted, true for item 1.
        for ((i, path, msg) in listOf(Triple(0, "kick", "已踢出"), Triple(1, "ban", "已禁言"), Triple(2, "ban", "已解除禁言"))) {
            Backend.on("POST", "/api/city/pub/$path", """{"success":true}""")
            m.performClick(); pickItem(i)
            toast(msg)
            val b = sent("POST", "/api/city/pub/$path")
            assertEquals("u7", b.getString("targetUid"))
            if (path == "ban") assertEquals(i == 1, b.getBoolean("muted"))
            // Clearing between rounds means each round only sees its own route and request.
            Backend.reset()
        }
        // Item 3 warns locally: a toast and no request, which the empty record confirms.
        m.performClick(); pickItem(3)
        toast("已警告 小李（记录将提请巡查留档）")
        assertTrue(Backend.requests().isEmpty())

        Backend.on("GET", "/api/city/invite-code", """{"data":{"code":"HZ2024"}}""")
        a.findViewById<View>(R.id.mcBtnInvite).performClick()
        // The invite dialog's message starts with the code from the reply.
        until("invite dialog") { shadowOf(dialog()).message.startsWith("HZ2024") }
    }

    @Test
    fun roomsApplyRenameReviewAndOpenChat() {
        val a = city()
        // isOwner adds the owner mark to the first room's title, and the second room, with an
        // empty name, is used to check the chat launch.
        Backend.on("GET", "/api/city/rooms", """{"data":{"rooms":[{"id":"r1","name":"西湖分会","isOwner":true},{"id":"r2chat","name":""}]}}""")
        tab(a, R.id.mcTabRooms)
        val rv = a.findViewById<RecyclerView>(R.id.mcRoomsRv)
        until("rooms") { rv.childCount == 2 }
        assertEquals("🏙️ 西湖分会（群主）", (rv.getChildAt(0) as TextView).text)

        // Tapping a room opens MessageActivity with the room id as channelId.
        rv.getChildAt(1).performClick()
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, chat.component?.className)
        assertEquals("r2chat", chat.getStringExtra("channelId"))

        a.findViewById<View>(R.id.mcBtnApplyRoom).performClick()
        (shadowOf(dialog()).view as EditText).setText("滨江分会")
        Backend.on("POST", "/api/city/room/apply", """{"success":true}""")
        press(BUTTON_POSITIVE)
        toast("已申请")
        assertEquals("滨江分会", sent("POST", "/api/city/room/apply").getString("name"))

        // In the owner's room menu item 1 renames and item 2 lists join requests.
        rv.getChildAt(0).performClick(); pickItem(1)
        (shadowOf(dialog()).view as EditText).setText("西湖新会")
        Backend.on("POST", "/api/city/room/rename", """{"success":true}""")
        press(BUTTON_POSITIVE)
        toast("已修改")
        assertEquals("r1", sent("POST", "/api/city/room/rename").getString("roomId"))

        Backend.on("GET", "/api/city/room/applies", """{"data":{"applies":[{"roomId":"r9","uid":"u6"},{"roomId":"r1","uid":"u5","nickname":"阿明"}]}}""")
        val menu = dialog()
        rv.getChildAt(0).performClick(); pickItem(2)
        // Requests for other rooms are left out: the r9 entry is dropped, leaving only the r1
        // applicant's nickname.
        until("applies") { dialog() !== menu && shadowOf(dialog()).items?.toList() == listOf("阿明") }
        pickItem(0)
        // Approval posts to a path ending in the applicant's uid, with the room id and approve
        // true in the body.
        Backend.on("POST", "/api/city/room/applies/u5", """{"success":true}""")
        press(BUTTON_POSITIVE)
        toast("已通过")
        val b = sent("POST", "/api/city/room/applies/u5")
        assertEquals("r1", b.getString("roomId")); assertEquals(true, b.getBoolean("approve"))
    }

    @Test
    fun shopsListSaveMyShopAndAddProduct() {
        val a = city()
        Backend.on("GET", "/api/city/biz/shops", """{"data":{"shops":[{"id":"s9","name":"茶馆","desc":"老字号"}]}}""")
        tab(a, R.id.mcTabBiz)
        val rv = a.findViewById<RecyclerView>(R.id.mcShopsRv)
        until("shops") { rv.childCount == 1 }
        // Shop rows show the name and the description on two lines.
        assertEquals("🏪 茶馆\n老字号", (rv.getChildAt(0) as TextView).text)

        Backend.on("GET", "/api/city/biz/shop/me", """{"data":{"shop":{"name":"茶馆","phone":"123","bizDesc":"老字号"}}}""")
        a.findViewById<View>(R.id.mcBtnMyShop).performClick(); pickItem(0)
        // The form fills in after shop/me replies, so the test waits until field 0 holds the
        // loaded name.
        until("shop form") { (field(0) as TextView).text.toString() == "茶馆" }
        (field(1) as TextView).text = "456"
        Backend.on("POST", "/api/city/biz/shop/update", """{"success":true}""")
        press(BUTTON_POSITIVE)
        toast("已保存")
        val s = sent("POST", "/api/city/biz/shop/update")
        // Fields that were not edited keep their loaded values; only the phone changed.
        assertEquals(listOf("茶馆", "456", "老字号"), listOf("shopName", "phone", "bizDesc").map { s.getString(it) })

        a.findViewById<View>(R.id.mcBtnMyShop).performClick(); pickItem(1)
        // Price and stock are parsed from text into 12.5 and 10, and commissionRate is sent as 0
        // with the last field left empty.
        fill("龙井", "12.5", "10", "")
        Backend.on("POST", "/api/city/biz/product/add", """{"success":true}""")
        press(BUTTON_POSITIVE)
        toast("已上架")
        val p = sent("POST", "/api/city/biz/product/add")
        assertEquals(12.5, p.getDouble("priceTea"), 0.0); assertEquals(10, p.getInt("stock")); assertEquals(0, p.getInt("commissionRate"))
    }

    @Test
    fun merchantApplicationUploadsImagesThenReviewApprovesAndRejects() {
        val a = city("admin")
        a.findViewById<View>(R.id.mcBtnApplyBiz).performClick()
        val form = dialog()
        fill("面馆", "拉面", "张三", "138", "河坊街")
        // Fields 5 to 7 are upload buttons for the license, banner and venue images; each round
        // has its own upload reply, so the returned url shows which image it was.
        for ((n, k) in listOf(5 to "license", 6 to "banner", 7 to "venue")) {
            Backend.on("POST", "/api/im/upload", """{"data":{"url":"/u/$k.jpg"}}""")
            (field(n)).performClick()
            pickImage(a, k)
            toast("已上传")
            // reset clears the upload route, so the next round's reply is the only one registered.
            Backend.reset()
        }
        Backend.on("POST", "/api/city/biz/apply", """{"success":true}""")
        form.getButton(BUTTON_POSITIVE).performClick()
        toast("已提交入驻申请，等待商事管理员审核")
        val b = sent("POST", "/api/city/biz/apply")
        // The relative upload urls are sent as absolute addresses on the api host.
        assertEquals(listOf("面馆", "拉面", "张三", "https://api.example/u/license.jpg", "https://api.example/u/banner.jpg", "https://api.example/u/venue.jpg"),
            listOf("shopName", "bizDesc", "legalRep", "licensePic", "banner", "venuePic").map { b.getString(it) })

        Backend.on("GET", "/api/city/biz/applies", """{"data":{"applies":[{"uid":"u8","shopName":"面馆","legalRep":"张三"}]}}""")
        for ((btn, approve, msg) in listOf(Triple(BUTTON_POSITIVE, true, "已通过"), Triple(BUTTON_NEGATIVE, false, "已拒绝"))) {
            Backend.on("POST", "/api/city/biz/applies/u8", """{"success":true}""")
            val before = ShadowAlertDialog.getLatestAlertDialog()
            a.findViewById<View>(R.id.mcBtnMyShop).performClick(); pickItem(2)
            // Review rows show shop name and legal representative; requiring a new dialog keeps
            // the pick off the previous one.
            until("applies") { shadowOf(dialog()).items?.toList() == listOf("面馆 · 张三") && dialog() !== before }
            pickItem(0); press(btn)
            toast(msg)
            assertEquals(approve, sent("POST", "/api/city/biz/applies/u8").getBoolean("approve"))
            // The applies route is registered again because reset cleared it.
            Backend.reset(); Backend.on("GET", "/api/city/biz/applies", """{"data":{"applies":[{"uid":"u8","shopName":"面馆","legalRep":"张三"}]}}""")
        }
    }

    @Test
    fun bannerUploadSavesAndShows() {
        val a = city("admin")
        val btn = a.findViewById<View>(R.id.mcBtnBanner)
        // Waits for the banner button to be shown before tapping it.
        until("banner button") { btn.visibility == View.VISIBLE }
        Backend.on("POST", "/api/im/upload", """{"data":{"url":"/u/b.jpg"}}""")
        Backend.on("POST", "/api/city/banner", """{"success":true}""")
        btn.performClick()
        pickImage(a, "banner")
        toast("已上传城市地标图")
        // The relative url from the upload is sent as an absolute address in the banner request.
        assertEquals("https://api.example/u/b.jpg", sent("POST", "/api/city/banner").getString("banner"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mcBannerImg).visibility)
    }

    @Test
    fun parliamentShowsElectionAndProposalsAndActsOnThem() {
        val a = city()
        Backend.on("GET", "/api/city/parliament/info", """{"data":{"reps":[{"nickname":"老张"}]}}""")
        Backend.on("GET", "/api/city/parliament/election", """{"data":{"candidates":[{"id":"cd1","nickname":"小王","title":"修路","yes":3,"no":1,"isMine":true}]}}""")
        Backend.on("GET", "/api/city/parliament/proposals", """{"data":{"proposals":[{"id":"pp1","title":"加路灯","status":"open","yes":5,"no":0}]}}""")
        tab(a, R.id.mcTabAutonomy)
        val box = a.findViewById<LinearLayout>(R.id.mcAutContent)
        // Representatives, candidates and proposals are rows in one box, and row() waits for each
        // by its text prefix.
        row(box, "🏛 社区代表：老张"); row(box, "加路灯 · open · 赞成5 反对0")

        row(box, "＋ 我要参选").performClick(); fill("竞选代表", "为民服务")
        Backend.on("POST", "/api/city/parliament/candidacy", """{"success":true}""")
        press(BUTTON_POSITIVE); toast("已发布参选帖并报名")
        assertEquals("竞选代表", sent("POST", "/api/city/parliament/candidacy").getString("title"))

        Backend.on("POST", "/api/city/parliament/candidacy/cancel", """{"success":true}""")
        // Candidate menu item 3 cancels one's own candidacy (isMine true) and sends its id; item 2
        // forwards the candidate card to a chosen chat.
        row(box, "小王：「修路」 赞成3 反对1").performClick(); pickItem(3)
        toast("已取消参选")
        assertEquals("cd1", sent("POST", "/api/city/parliament/candidacy/cancel").getString("candidacyId"))

        Backend.on("GET", "/api/im/channels", """{"data":{"groups":[{"id":"g1","name":"杭州总群"}],"dms":[]}}""")
        Backend.on("POST", "/api/im/messages/send", """{"success":true}""")
        val menu = dialog()
        row(box, "小王").performClick(); pickItem(2)
        // Only group channels are listed here, since dms is empty in the reply.
        until("chats") { dialog() !== menu && shadowOf(dialog()).items?.toList() == listOf("杭州总群") }
        pickItem(0)
        toast("已转发到 杭州总群（卡片可投票）")
        val fwd = sent("POST", "/api/im/messages/send")
        // The forwarded message content is a JSON object carrying the candidacy id.
        assertEquals("g1", fwd.getString("channelId")); assertEquals("cd1", fwd.getJSONObject("content").getString("candidacyId"))

        row(box, "＋ 发起提案").performClick(); fill("修桥", "东河桥")
        Backend.on("POST", "/api/city/parliament/proposal", """{"success":true}""")
        press(BUTTON_POSITIVE); toast("提案已发起")
        assertEquals("东河桥", sent("POST", "/api/city/parliament/proposal").getString("content"))

        Backend.on("POST", "/api/city/parliament/proposal/pp1/vote", """{"success":true}""")
        // In the proposal dialog the negative button votes no.
        row(box, "加路灯").performClick(); press(BUTTON_NEGATIVE)
        toast("已投票")
        assertEquals("no", sent("POST", "/api/city/parliament/proposal/pp1/vote").getString("option"))
    }

    @Test
    fun closeStatusSignProposeCloseAndOpenSelfGovernment() {
        val a = city()
        Backend.on("GET", "/api/city/close/status", """{"data":{"vote":{"id":"v3","status":"open","signCount":2,"required":5}}}""")
        tab(a, R.id.mcTabAutonomy)
        val box = a.findViewById<LinearLayout>(R.id.mcAutContent)
        row(box, "🔒 关闭城市投票进行中 · 已签名 2/5")
        Backend.on("POST", "/api/city/close/sign", """{"success":true}""")
        // After signing, the status reply holds no vote, so the reloaded box offers to start a new
        // close vote.
        Backend.on("GET", "/api/city/close/status", """{"data":{}}""")
        row(box, "签名同意关闭").performClick()
        toast("已签名")
        assertEquals("v3", sent("POST", "/api/city/close/sign").getString("voteId"))

        Backend.on("POST", "/api/city/close/propose", """{"success":true}""")
        row(box, "发起关闭城市投票").performClick()
        toast("已发起关闭投票")
        assertEquals("c1", sent("POST", "/api/city/close/propose").getString("cityId"))

        // The self-government row opens MCityAutonomyActivity with the city id.
        row(box, "🗳 社区自治").performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MCityAutonomyActivity::class.java.name, i.component?.className)
        assertEquals("c1", i.getStringExtra("cityId"))
    }

    @Test
    fun failedNewsPostShowsServerErrorAndKeepsList() {
        val a = city()
        // Waits for the first posts load, then resets so any later posts request can be detected.
        until("first load") { Backend.take("GET", "/api/city/posts") != null }
        Backend.reset()
        a.findViewById<View>(R.id.mcBtnNewPost).performClick()
        // The title is left empty and the post is still sent, so the server's 429 error is the one
        // shown.
        fill("", "内容")
        Backend.on("POST", "/api/city/post", """{"success":false,"error":"今日发帖已达上限"}""", 429)
        press(BUTTON_POSITIVE)
        toast("今日发帖已达上限")
        // A refused post must not reload the list.
        assertNull(Backend.take("GET", "/api/city/posts"))
    }

    @Test
    fun bannerUploadWithoutUrlSavesNothing() {
        val a = city("admin")
        until("banner button") { a.findViewById<View>(R.id.mcBtnBanner).visibility == View.VISIBLE }
        // An upload reply without a url is treated as a failure, so no banner request follows.
        Backend.on("POST", "/api/im/upload", """{"success":false}""")
        a.findViewById<View>(R.id.mcBtnBanner).performClick()
        pickImage(a, "banner")
        toast("上传失败")
        assertNull(Backend.take("POST", "/api/city/banner"))
    }

    @Test
    fun memberMenuOnlyForAdmins() {
        val a = city("member")
        Backend.on("GET", "/api/city/members", """{"data":{"members":[{"uid":"u7","nickname":"小李"}]}}""")
        // Waits for the city detail to be requested before opening the members tab.
        until("detail") { Backend.take("GET", "/api/city/c1") != null }
        tab(a, R.id.mcTabPub)
        row(a.findViewById(R.id.mcPubList), "👤 小李").performClick()
        // A plain member tapping a row gets no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}

/*
 * Tests the chat screen's paid and social actions (red packets, gifts, dissolve and candidacy
 * votes, members, user cards and calls) against the stubbed Backend. Each test stubs the replies
 * it needs, opens a chat through ChatKit or through the city hall, and drives dialogs through
 * Robolectric shadows. It then checks the recorded request bodies together with the toasts and
 * dialog fields. payWith needs the payment password dialog to be the latest alert dialog, so
 * callers trigger it first. Reaching the chat from the city hall gives the dissolve requests
 * cityId c1.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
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
import com.beldelin.tea.mobile.ChatKit.laidOut
import com.beldelin.tea.mobile.ChatKit.msg
import com.beldelin.tea.mobile.ChatKit.open
import com.beldelin.tea.mobile.ChatKit.rows
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.i18n.Str
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Red packets, gifts, votes, members and calls from the chat screen. */
@RunWith(RobolectricTestRunner::class)
class MessageMoneyTest {
    /**
     * Expected after "Bearer " in the Authorization headers checked below.
     */
    private val token = ChatKit.TOKEN

    @Before
    fun setUp() = ChatKit.start()

    /** Types [pass] into the payment password dialog and confirms. */
    private fun payWith(pass: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Fails unless the latest alert dialog is the pay confirmation, so a caller that never
        // reached it fails here.
        assertEquals(Str.s("chat.pay_confirm"), shadowOf(d).title.toString())
        (findView(d.window!!.decorView) { it is EditText } as EditText).setText(pass)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Typed findViewById on a dialog; the caller's type parameter picks the cast.
     */
    private fun <T : View> Dialog.v(id: Int): T = findViewById(id)
    private fun text(d: Dialog, id: Int) = d.v<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun sendsGroupRedPacketWithTypedPayPasswordAndReloads() {
        history()
        Backend.on("POST", "/api/im/red-packets", """{"success":true}""")
        // A group chat (type 3), where count and mode can be chosen.
        val a = open("grp_1", 3, "群", "")
        a.findViewById<Button>(R.id.pkgRed).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.v<EditText>(R.id.rpAmount).setText("100")
        d.v<EditText>(R.id.rpCount).setText("5")
        // The mode starts as lucky draw; tapping the mode row switches it to normal.
        assertEquals("拼手气红包 ⇄", text(d, R.id.rpModeLabel))
        d.v<View>(R.id.rpModeRow).performClick()
        assertEquals("普通红包 ⇄", text(d, R.id.rpModeLabel))
        d.v<EditText>(R.id.rpNote).setText("新年快乐")
        // The history is set before sending, so the reload afterwards shows the packet card with
        // its note.
        history(msg("r1", 1, "u_me", JSONObject().put("redPacketId", "rp1").put("note", "新年快乐")))
        // Valid fields lead on to the password dialog instead of an immediate request.
        d.v<Button>(R.id.rpSend).performClick()
        payWith("135790")
        waitUntil { rows(a).size == 1 }
        val req = Backend.take("POST", "/api/im/red-packets")!!
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        val b = JSONObject(req.body.readUtf8())
        // 100 diamonds across 5 packets in normal mode; paypass carries the typed password.
        assertEquals("grp_1|3|100|5|normal|新年快乐|135790",
            listOf("channelId", "channelType", "totalDiamonds", "count", "mode", "note", "paypass").joinToString("|") { b.getString(it) })
        assertEquals("已发出红包", toast())
        assertEquals(View.VISIBLE, rows(a)[0].findViewById<View>(R.id.redPacketCard).visibility)
        assertEquals("新年快乐", rows(a)[0].findViewById<TextView>(R.id.tvRpNote).text.toString())
    }

    @Test
    fun redPacketWithBadFieldsIsRefusedBeforeThePassword() {
        history()
        val a = open("grp_1", 3, "群", "")
        a.findViewById<Button>(R.id.pkgRed).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.v<Button>(R.id.rpSend).performClick()
        // An empty amount is refused first.
        assertEquals("请输入红包金额", toast())
        d.v<EditText>(R.id.rpAmount).setText("3")
        d.v<EditText>(R.id.rpCount).setText("5")
        d.v<Button>(R.id.rpSend).performClick()
        // 3 diamonds across 5 packets is 0.6 each, under the 1-diamond minimum, so the send is
        // refused.
        assertEquals("每个红包至少 1 钻", toast())
        // Both refusals come before the password step: no alert dialog and no request, and the
        // form stays open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(d.isShowing)
        assertNull(Backend.take("POST", "/api/im/red-packets"))
    }

    @Test
    fun refusedRedPacketShowsServerError() {
        history()
        Backend.on("POST", "/api/im/red-packets", """{"success":false,"error":"钻石不足"}""")
        val a = open()
        a.findViewById<Button>(R.id.pkgRed).performClick()
        val d = ShadowDialog.getLatestDialog()
        // a direct chat sends one packet: no count or mode to choose
        assertEquals(View.GONE, d.v<View>(R.id.rpCountRow).visibility)
        d.v<EditText>(R.id.rpAmount).setText("20")
        d.v<Button>(R.id.rpSend).performClick()
        payWith("1111")
        waitUntil { toast() == "钻石不足" }
        val b = body("POST", "/api/im/red-packets")
        // In a direct chat the request carries count 1 and mode normal without the user choosing
        // them.
        assertEquals("dm_u_me_u_bob|1|normal", "${b.getString("channelId")}|${b.getInt("count")}|${b.getString("mode")}")
    }

    private fun redPacketChat(): Activity {
        // The packet is from u_bob, and its detail reply already lists one grab of 3.
        history(msg("r1", 1, "u_bob", JSONObject().put("redPacketId", "rp1").put("note", "大吉"), name = "Bob"))
        Backend.on("GET", "/api/im/red-packets/rp1",
            """{"success":true,"data":{"note":"大吉","records":[{"nickname":"Ann","amount":3}]}}""")
        return open()
    }

    @Test
    fun opensRedPacketShowsAmountAndWhoGrabbed() {
        val a = redPacketChat()
        waitUntil { rows(a).size == 1 }
        rows(a)[0].findViewById<View>(R.id.bubbleHost).performClick()
        val d = ShadowDialog.getLatestDialog()
        assertEquals("大吉", text(d, R.id.roeNote))
        // The grab records load after the dialog opens, each shown as nickname, two spaces and the
        // amount.
        waitUntil { text(d, R.id.roeWho) == "Ann  3 钻" }
        // The grab reply reports 8 diamonds and finished true; the detail reply then lists both
        // grabs.
        Backend.on("POST", "/api/im/red-packets/rp1/grab", """{"success":true,"data":{"amount":8,"finished":true}}""")
        Backend.on("GET", "/api/im/red-packets/rp1",
            """{"success":true,"data":{"note":"大吉","records":[{"nickname":"Ann","amount":3},{"nickname":"我","amount":8}]}}""")
        d.v<Button>(R.id.roeOpen).performClick()
        // After the grab the records are fetched again and joined by newlines.
        waitUntil { text(d, R.id.roeWho) == "Ann  3 钻\n我  8 钻" }
        assertEquals("¥8", text(d, R.id.roeAmount))
        // finished true appends the all-taken text to the amount line.
        assertEquals("已领 8 钻 · 手慢了，全部抢光", text(d, R.id.roeSub))
        assertEquals(View.GONE, d.v<View>(R.id.roeOpen).visibility)
        assertEquals("恭喜，抢到 8 钻", toast())
        assertEquals("Bearer $token", Backend.take("POST", "/api/im/red-packets/rp1/grab")!!.getHeader("Authorization"))
    }

    @Test
    fun alreadyGrabbedRedPacketShowsSlowMessageAndNote() {
        val a = redPacketChat()
        waitUntil { rows(a).size == 1 }
        rows(a)[0].findViewById<View>(R.id.bubbleHost).performClick()
        val d = ShadowDialog.getLatestDialog()
        // The server refuses with HTTP 409 and a 409 code in the body.
        Backend.on("POST", "/api/im/red-packets/rp1/grab", """{"success":false,"code":409,"error":"already grabbed"}""", 409)
        d.v<Button>(R.id.roeOpen).performClick()
        // A refused grab shows the too-slow text in the amount field and puts 😢 before the note;
        // the open button is hidden.
        waitUntil { text(d, R.id.roeAmount) == "已手慢" }
        assertEquals("😢 大吉", text(d, R.id.roeSub))
        assertEquals(View.GONE, d.v<View>(R.id.roeOpen).visibility)
    }

    private fun giftPanel(): Pair<Activity, Dialog> {
        history()
        // Balance 50: g1 costs 10 in the first category, and g2 costs 500 in the second.
        Backend.on("GET", "/api/gifts/products", """{"success":true,"data":{"balance":50,"products":[
            {"id":"g1","name":"玫瑰","icon":"🌹","price":10,"category":"热门"},
            {"id":"g2","name":"跑车","icon":"🏎","price":500,"category":"豪华"}]}}""")
        val a = open()
        a.findViewById<Button>(R.id.pkgGift).performClick()
        val d = ShadowDialog.getLatestDialog()
        // The panel loads products after it opens, so the balance line shows the load is done.
        waitUntil { text(d, R.id.giftBalance) == "💎 50" }
        return a to d
    }

    /**
     * Names of the gift tiles currently laid out in the grid.
     */
    private fun tiles(d: Dialog) = laidOut(d.v(R.id.giftGrid)).map { it.findViewById<TextView>(R.id.giftName).text.toString() }

    /**
     * Selects the tab, then the first tile in it.
     */
    private fun pickGift(d: Dialog, tab: Int) {
        d.v<LinearLayout>(R.id.giftTabs).getChildAt(tab).performClick()
        laidOut(d.v(R.id.giftGrid))[0].performClick()
    }

    @Test
    fun sendsGiftFromPanelAfterPasswordAndPlaysAnimation() {
        val (a, d) = giftPanel()
        val tabs = d.v<LinearLayout>(R.id.giftTabs)
        // Tabs follow the category order of the products.
        assertEquals(listOf("热门", "豪华"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        // Only the selected tab's gifts are in the grid.
        assertEquals(listOf("玫瑰"), tiles(d))
        tabs.getChildAt(1).performClick()
        assertEquals(listOf("跑车"), tiles(d))
        pickGift(d, 0)
        assertEquals("玫瑰  10 钻", text(d, R.id.giftSelectedName))
        // The password goes to paypass/verify first, and only a successful check leads to
        // gifts/send.
        Backend.on("POST", "/api/tea/paypass/verify", """{"success":true}""")
        Backend.on("POST", "/api/gifts/send", """{"success":true}""")
        // the overlay comes and goes within the animation: record what the content view is given
        val shown = mutableListOf<String>(); var removed = 0
        a.findViewById<android.view.ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : android.view.ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(p: View, c: View) { shown.add(c.findViewById<TextView>(R.id.gaIcon).text.toString() + c.findViewById<TextView>(R.id.gaText).text) }
            override fun onChildViewRemoved(p: View, c: View) { removed++ }
        })
        d.v<Button>(R.id.giftSend).performClick()
        payWith("2468")
        // One removal means the overlay was added and taken away again, so the animation ran its
        // course.
        waitUntil { removed == 1 }
        assertEquals(listOf("🌹送出 玫瑰"), shown)
        assertEquals("2468", body("POST", "/api/tea/paypass/verify").getString("pass"))
        val s = body("POST", "/api/gifts/send")
        // A direct chat sends the gift to the peer in channel type 4.
        assertEquals("g1|u_bob|dm_u_me_u_bob|4", listOf("productId", "receiverUid", "channelId", "channelType").joinToString("|") { s.getString(it) })
        assertEquals("已送出 玫瑰", toast())
        // A successful gift closes the panel.
        assertTrue(!d.isShowing)
    }

    @Test
    fun wrongPayPasswordStopsTheGift() {
        val (a, d) = giftPanel()
        pickGift(d, 0)
        Backend.on("POST", "/api/tea/paypass/verify", """{"success":false,"error":"密码错误"}""")
        d.v<Button>(R.id.giftSend).performClick()
        payWith("0000")
        // The toast is the app's own wrong-password text, not the server's error.
        waitUntil { toast() == "支付密码错误" }
        assertNull(Backend.take("POST", "/api/gifts/send"))
        // gaText is absent, so no animation overlay was added, and the panel stays open.
        assertNull(a.findViewById<TextView>(R.id.gaText))
        assertTrue(d.isShowing)
    }

    @Test
    fun giftAboveBalanceIsNotSent() {
        val (_, d) = giftPanel()
        // Tab 1 holds g2 at 500 against a balance of 50.
        pickGift(d, 1)
        Backend.on("POST", "/api/tea/paypass/verify", """{"success":true}""")
        d.v<Button>(R.id.giftSend).performClick()
        payWith("2468")
        // The balance check comes after a successful password check, and still no gift request is
        // made.
        waitUntil { toast() == "余额不足" }
        assertNull(Backend.take("POST", "/api/gifts/send"))
    }

    /** The city hall's own way into its room's chat: the rooms tab, then the room; the chat gets the intent the hall started. */
    private fun chatFromCityHall(): MessageActivity {
        val hall = CityKit.city()
        // The rooms reply has no success field.
        Backend.on("GET", "/api/city/rooms", """{"data":{"rooms":[{"id":"grp_c1","name":"城市群"}]}}""")
        hall.findViewById<View>(R.id.mcTabRooms).performClick()
        val rooms = hall.findViewById<RecyclerView>(R.id.mcRoomsRv)
        waitUntil { rooms.childCount == 1 }
        rooms.getChildAt(0).performClick()
        // The chat is built from the intent the hall started, so it gets whatever extras the hall
        // puts there.
        return Robolectric.buildActivity(MessageActivity::class.java, shadowOf(hall).nextStartedActivity).setup().get()
    }

    @Test
    fun dissolveCardProposeThenVoteRefreshes() {
        history()
        // isAgent with no vote shows the card with the founder's text and the propose button.
        Backend.on("GET", "/api/city/dissolve/status", """{"success":true,"data":{"isAgent":true}}""")
        val a = chatFromCityHall()
        waitUntil { a.findViewById<View>(R.id.dissolveCard).visibility == View.VISIBLE }
        assertEquals("你是创始人，可发起解散投票", a.findViewById<TextView>(R.id.dissolveInfo).text.toString())
        assertEquals("c1", Backend.take("GET", "/api/city/dissolve/status")!!.requestUrl!!.queryParameter("cityId"))

        // An open vote with myOption empty: counts are shown and the yes/no actions are offered.
        val open = """{"success":true,"data":{"isAgent":true,"vote":{"id":"v1","status":"open","yes":3,"no":1,"totalMembers":10,"myOption":""}}}"""
        Backend.on("GET", "/api/city/dissolve/status", open)
        Backend.on("POST", "/api/city/dissolve/propose", """{"success":true}""")
        a.findViewById<View>(R.id.dissolveProposeBtn).performClick()
        waitUntil { a.findViewById<View>(R.id.dissolveActs).visibility == View.VISIBLE }
        assertEquals("c1", body("POST", "/api/city/dissolve/propose").getString("cityId"))
        assertEquals("解散投票已发布到总群", toast())
        // The info line reads support count, not-support count and member total, for example 3, 1
        // and 10.
        assertEquals("${Str.s("chat.support")} 3 · ${Str.s("chat.not_support")} 1 · 10 人", a.findViewById<TextView>(R.id.dissolveInfo).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.dissolveProposeBtn).visibility)

        Backend.on("POST", "/api/city/dissolve/vote", """{"success":true}""")
        // The yes button asks for confirmation first. The status stub is swapped before
        // confirming, so the refresh after the vote sees yes 4 and myOption yes.
        a.findViewById<View>(R.id.dissolveYesBtn).performClick()
        Backend.on("GET", "/api/city/dissolve/status", open.replace("\"yes\":3", "\"yes\":4").replace("\"myOption\":\"\"", "\"myOption\":\"yes\""))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { a.findViewById<View>(R.id.dissolveVoted).visibility == View.VISIBLE }
        val v = body("POST", "/api/city/dissolve/vote")
        assertEquals("v1|yes", v.getString("voteId") + "|" + v.getString("option"))
        assertEquals("✅ 你已投票（${Str.s("chat.support")}）", a.findViewById<TextView>(R.id.dissolveVoted).text.toString())
        assertEquals("${Str.s("chat.support")} 4 · ${Str.s("chat.not_support")} 1 · 10 人", a.findViewById<TextView>(R.id.dissolveInfo).text.toString())
        // Once myOption is set, the vote actions are hidden and the voted line shows the choice.
        assertEquals(View.GONE, a.findViewById<View>(R.id.dissolveActs).visibility)
        assertEquals("已投票", toast())
    }

    @Test
    fun candidacyCardVotesForCandidate() {
        // The message content is JSON of kind candidacy-vote with a title and counts, rendered as
        // a text bubble.
        history(msg("c1", 1, "u_ann", JSONObject().put("kind", "candidacy-vote").put("candidacyId", "cand9")
            .put("title", "Ann：「竞选社区代表」").put("yes", 2).put("no", 0), name = "Ann"))
        Backend.on("POST", "/api/city/parliament/rep-vote", """{"success":true}""")
        val a = open("grp_7", 3, "群", "")
        waitUntil { rows(a).size == 1 }
        assertEquals("🗳️ Ann：「竞选社区代表」\n${Str.s("chat.support")} 2 · ${Str.s("chat.not_support")} 0", rows(a)[0].findViewById<TextView>(R.id.tvMsg).text.toString())
        rows(a)[0].findViewById<View>(R.id.bubbleHost).performClick()
        // Idling lets the choice dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf(Str.s("chat.support"), Str.s("chat.not_support")), shadowOf(d).items.map { it.toString() })
        // The history load count is taken before voting, so the later check proves that the vote
        // triggers a reload.
        val loads = historyLoads()
        shadowOf(d).clickOnItem(0)
        waitUntil { toast() == "已投票" }
        val b = body("POST", "/api/city/parliament/rep-vote")
        assertEquals("cand9|yes", b.getString("candidacyId") + "|" + b.getString("option"))
        assertEquals("Bearer $token", Backend.take("POST", "/api/city/parliament/rep-vote")!!.getHeader("Authorization"))
        waitUntil { historyLoads() > loads }
    }

    /**
     * Counts every recorded request on the history path, whatever its query.
     */
    private fun historyLoads() = Backend.requests().count { it.requestUrl?.encodedPath == "/api/im/messages/history" }

    @Test
    fun membersListAndMemberCardFollowUnfollowAndMessage() {
        history(msg("g1", 1, "u_ann", "hi", name = "Ann"))
        Backend.on("GET", "/api/im/channels/grp_7/members",
            """{"success":true,"data":[{"uid":"u_ann","nickname":"Ann"},{"uid":"u_x","nickname":""}]}""")
        val a = open("grp_7", 3, "宗亲群", "")
        waitUntil { rows(a).size == 1 }
        a.findViewById<View>(R.id.btnMore).performClick()
        // Item 2 of the more menu opens the member list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        // The title ends with the member count in full-width brackets.
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title?.toString() == Str.s("chat.members") + "（2）" }
        assertEquals("3", Backend.take("GET", "/api/im/channels/grp_7/members")!!.requestUrl!!.queryParameter("channelType"))
        val rv = findView(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView) { it is RecyclerView } as RecyclerView
        // An empty nickname falls back to the guest label.
        assertEquals(listOf("Ann", Str.s("chat.tea_guest")), laidOut(rv).map { (it as TextView).text.toString() })

        Backend.on("GET", "/api/user/card", """{"success":true,"data":{"nickname":"Ann","followingCount":3,"followerCount":5,"isFollowing":false}}""")
        // The left avatar belongs to another sender's message and opens that sender's user card.
        rows(a)[0].findViewById<View>(R.id.avatarWrapLeft).performClick()
        val card = ShadowDialog.getLatestDialog()
        waitUntil { text(card, R.id.upName) == "Ann" }
        assertEquals("u_ann", Backend.take("GET", "/api/user/card")!!.requestUrl!!.queryParameter("uid"))
        assertEquals("关注 3 · 粉丝 5", text(card, R.id.upStats))
        val follow = card.v<Button>(R.id.upFollowBtn)
        assertEquals("+ 关注", follow.text.toString())
        Backend.on("POST", "/api/user/follow", """{"success":true}""")
        Backend.on("POST", "/api/user/unfollow", """{"success":true}""")
        // Each successful request flips the button: following, then back to follow after
        // unfollowing.
        follow.performClick()
        waitUntil { follow.text.toString() == "已关注" }
        assertEquals("u_ann", body("POST", "/api/user/follow").getString("targetId"))
        follow.performClick()
        waitUntil { follow.text.toString() == "+ 关注" }
        assertEquals("u_ann", body("POST", "/api/user/unfollow").getString("targetId"))
        assertEquals("已取消关注", toast())

        card.v<Button>(R.id.upMsgBtn).performClick()
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, chat.component!!.className)
        // The card's message button opens a direct chat (type 4) with that user by peerUid and
        // name.
        assertEquals("u_ann|Ann|4", "${chat.getStringExtra("peerUid")}|${chat.getStringExtra("channelName")}|${chat.getIntExtra("channelType", 0)}")
    }

    @Test
    fun failedFollowKeepsButton() {
        history(msg("g1", 1, "u_ann", "hi", name = "Ann"))
        // isFollowing true makes the button start in the followed state.
        Backend.on("GET", "/api/user/card", """{"success":true,"data":{"nickname":"Ann","isFollowing":true}}""")
        Backend.on("POST", "/api/user/unfollow", """{"success":false,"error":"操作太频繁"}""")
        val a = open("grp_7", 3, "群", "")
        waitUntil { rows(a).size == 1 }
        rows(a)[0].findViewById<View>(R.id.avatarWrapLeft).performClick()
        val card = ShadowDialog.getLatestDialog()
        val follow = card.v<Button>(R.id.upFollowBtn)
        waitUntil { follow.text.toString() == "已关注" }
        follow.performClick()
        waitUntil { toast() == "操作太频繁" }
        // A refused unfollow shows the server error and leaves the label unchanged.
        assertEquals("已关注", follow.text.toString())
    }

    @Test
    fun voiceAndVideoCallButtonsConfirmThenStartCall() {
        history()
        val a = open()
        for ((btn, video) in listOf(R.id.pkgVoiceCall to false, R.id.pkgVideoCall to true)) {
            a.findViewById<Button>(btn).performClick()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(if (video) "发起视频通话？" else "发起语音通话？", shadowOf(d).message.toString())
            // Each call first asks for confirmation; confirming starts CallActivity.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val i = shadowOf(a).nextStartedActivity
            assertEquals("com.beldelin.tea.mobile.CallActivity", i.component!!.className)
            // The default passed to getBooleanExtra is !video, so a missing extra fails the check.
            assertEquals("u_bob|dm_u_me_u_bob|Bob|$video",
                "${i.getStringExtra("peerUid")}|${i.getStringExtra("channelId")}|${i.getStringExtra("peerName")}|${i.getBooleanExtra("video", !video)}")
        }
    }

    @Test
    fun groupChatCallIsRefused() {
        history()
        val a = open("grp_7", 3, "群", "")
        a.findViewById<Button>(R.id.pkgVoiceCall).performClick()
        // The refusal comes only after the confirmation has been accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("仅私聊可通话", toast())
        // No call activity is started for a group chat.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}

/*
 * Tests the chain explorer, payment password, check-in and ticket screens under Robolectric,
 * signing in through WalletUi before each test. Each test registers the replies its screen loads,
 * builds the activity and waits with until for text showing the reply was applied. It then taps
 * buttons and checks both the message shown and the JSON posted, read through sent or
 * Backend.take. paypass builds the password screen in its set or unset state, and save fills both
 * fields and taps submit.
 */
package com.beldelin.tea.mobile

import android.view.View
import android.widget.EditText
import backend.Backend
import com.beldelin.tea.mobile.WalletUi.row
import com.beldelin.tea.mobile.WalletUi.sent
import com.beldelin.tea.mobile.WalletUi.text
import com.beldelin.tea.mobile.WalletUi.texts
import com.beldelin.tea.mobile.WalletUi.until
import com.beldelin.tea.mobile.farm.FarmTicketActivity
import com.beldelin.tea.mobile.fix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ChainCheckinTest {
    @Before
    fun setUp() = WalletUi.signIn()

    @Test
    fun chainExplorerHeightBlocksAndTxJson() {
        Backend.on("GET", "/api/tea/chain/info", """{"data":{"totalBlocks":42}}""")
        // Two blocks: height 5 is a chapiao transfer and height 6 is gongfen; the chapiao view
        // keeps only the first, so the list has one row.
        Backend.on("GET", "/api/tea/chain/blocks", """{"data":{"blocks":[
            {"height":5,"isValid":true,"tx":{"token_type":"chapiao","amount":"3","from_uid":"u12345678901234","to_uid":"u2"}},
            {"height":6,"token_type":"gongfen","tx":{"token_type":"gongfen"}}]}}""")
        val a = Robolectric.buildActivity(MChainActivity::class.java).setup().get()
        until { text(a, R.id.chInfo) == "⛓️ 链上节点 · 茶票 · 共 42 区块" }
        val r = row(a, R.id.chRv, 0)
        // The 15-character sender uid is cut to its first 12 characters plus an ellipsis, while
        // the receiver u2 is short enough to show in full.
        assertEquals("区块 #5 · ✅\n茶票\n3\n发 u12345678901…\n收 u2", texts(r))
        assertEquals(1, a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.chRv).adapter!!.itemCount)
        // Tapping a row opens a dialog whose title holds the height and token and whose message
        // holds the tx JSON.
        r.performClick()
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("区块 #5 · 茶票", d.title)
        assertTrue(d.message.contains("\"from_uid\":\"u12345678901234\""))
        // With the stubs cleared, a refresh must show 0 blocks and the empty view.
        Backend.reset()
        a.findViewById<View>(R.id.chRefresh).performClick()
        until { text(a, R.id.chInfo) == "⛓️ 链上节点 · 茶票 · 共 0 区块" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chEmpty).visibility)
        sent("GET", "/api/tea/chain/blocks")
    }

    private fun paypass(set: Boolean) = run {
        Backend.on("GET", "/api/tea/paypass/status", """{"data":{"set":$set}}""")
        Robolectric.buildActivity(MPaypassActivity::class.java).setup().get()
            .also { a -> until { text(a, R.id.ppHint).startsWith(if (set) "✅ 已设置" else "未设置") } }
    }

    private fun save(a: MPaypassActivity, old: String, new: String) {
        a.findViewById<EditText>(R.id.ppOld).setText(old)
        a.findViewById<EditText>(R.id.ppNew).setText(new)
        a.findViewById<View>(R.id.ppBtn).performClick()
    }

    @Test
    fun paymentPasswordSetAndChange() {
        Backend.on("POST", "/api/tea/paypass/set", """{"success":true,"data":{"message":"支付密码已设置"}}""")
        val a = paypass(set = false)
        // With no password set the old field is left empty, and the request must omit oldPass.
        save(a, "", "246810")
        until { text(a, R.id.ppMsg) == "✅ 支付密码已设置" }
        val b = sent("POST", "/api/tea/paypass/set")
        assertEquals("246810", b.getString("pass"))
        assertFalse(b.has("oldPass"))
        val c = paypass(set = true)
        save(c, "246810", "135790")
        // Also waits for the button to be enabled again before reading the request.
        until { text(c, R.id.ppMsg) == "✅ 支付密码已设置" && c.findViewById<View>(R.id.ppBtn).isEnabled }
        assertEquals("246810", sent("POST", "/api/tea/paypass/set").getString("oldPass"))
    }

    @Test
    fun paymentPasswordMismatchAndEmptyRefused() {
        Backend.on("POST", "/api/tea/paypass/set", """{"success":false,"error":"原支付密码错误"}""")
        val a = paypass(set = true)
        // An empty new password is refused on the screen, and no request is made.
        save(a, "111111", "")
        until { text(a, R.id.ppMsg) == "❌ 请输入新支付密码" }
        assertNull(Backend.take("POST", "/api/tea/paypass/set"))
        save(a, "111111", "222222")
        // The server's error text is shown after the failure mark.
        until { text(a, R.id.ppMsg) == "❌ 原支付密码错误" }
    }

    @Test
    fun checkinStatusSignAndMakeup() {
        // Streak 8 with today not yet signed; make-up signing is allowed at a price of 20, which
        // the make-up button shows.
        Backend.on("GET", "/api/tea/checkin/status",
            """{"data":{"streak":8,"signedToday":false,"monthSigned":10,"canMakeup":true,"makeupPrice":20}}""")
        Backend.on("POST", "/api/tea/checkin/sign", """{"success":true,"data":{"reward":5,"streak":9,"milestone":"🎉 7天"}}""")
        Backend.on("POST", "/api/tea/checkin/makeup", """{"success":true}""")
        val a = Robolectric.buildActivity(MCheckinActivity::class.java).setup().get()
        until { text(a, R.id.ciStreak) == "连续签到 8 天" }
        assertEquals("本月已签 10 天 · 里程碑 7/15/30 天有大奖", text(a, R.id.ciMonth))
        assertEquals("🌸 开花", text(a, R.id.ciTree))
        assertEquals("🔔 补签 · 20 工分", text(a, R.id.ciMakeup))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ciMakeup).visibility)
        a.findViewById<View>(R.id.ciBtn).performClick()
        // The message joins the reward of 5 with the milestone text from the reply.
        until { text(a, R.id.ciMsg) == "签到成功！+5 工分  🎉 7天" }
        sent("POST", "/api/tea/checkin/sign")
        a.findViewById<View>(R.id.ciMakeup).performClick()
        until { text(a, R.id.ciMsg) == "补签成功" }
        sent("POST", "/api/tea/checkin/makeup")
        // The sign reply is registered again with success false, so the next tap shows the
        // server's error after the failure prefix.
        Backend.on("POST", "/api/tea/checkin/sign", """{"success":false,"error":"今日已签到"}""")
        a.findViewById<View>(R.id.ciBtn).performClick()
        until { text(a, R.id.ciMsg) == "失败：今日已签到" }
    }

    @Test
    fun ticketsHandOffListsBoughtTicketsAndEmptyState() {
        val m = Robolectric.buildActivity(MTicketsActivity::class.java).setup().get()
        // MTicketsActivity finishes at once and hands off to FarmTicketActivity.
        assertTrue(m.isFinishing)
        val next = shadowOf(m).nextStartedActivity
        assertEquals(FarmTicketActivity::class.java.name, next.component!!.className)
        // The first order has an empty product_name and a timestamp in seconds; the second has its
        // amount as a string and an empty created_at.
        Backend.on("GET", "/api/shop/orders", """{"data":{"bought":[
            {"product_name":"","status":"redeemed","code":"AB12CD","amount":50,"created_at":"1714550400"},
            {"product_name":"茶饼券","status":"paid","code":"ZX98YT","amount":"20","created_at":""}]}}""")
        val a = Robolectric.buildActivity(FarmTicketActivity::class.java, next).setup().get()
        val r = row(a, R.id.tkRv, 1)
        // An empty created_at leaves nothing after the order-date label.
        assertEquals("🎫 茶饼券\n🟢 待核销\nZX98YT\n20 工分\n下单 ", texts(r))
        // An empty product_name falls back to a default title; only the start of the formatted
        // date is checked.
        assertTrue(texts(row(a, R.id.tkRv, 0)).startsWith("🎫 易货银票\n✅ 已核销\nAB12CD\n50 工分\n下单 2024-05-0"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tkEmpty).visibility)
        sent("GET", "/api/shop/orders")
        Backend.on("GET", "/api/shop/orders", """{"data":{"bought":[]}}""")
        // Built without the hand-off intent; it waits for the second orders request and for the
        // list to be hidden.
        val e = Robolectric.buildActivity(FarmTicketActivity::class.java).setup().get()
        until { Backend.requests().size == 2 && e.findViewById<View>(R.id.tkRv).visibility == View.GONE }
        assertEquals(View.VISIBLE, e.findViewById<View>(R.id.tkEmpty).visibility)
        e.findViewById<View>(R.id.tkBack).performClick()
        assertTrue(e.isFinishing)
    }
}

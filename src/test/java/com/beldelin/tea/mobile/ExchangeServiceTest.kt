/*
 * Robolectric tests for the tea exchange screen, the services hub, the diamond recharge WebView
 * and the assets lists. Each test registers JSON replies with Backend.on before it builds the
 * activity. setUp signs in and supplies a wallet of 3 chapiao and 400 gongfen, and later
 * assertions read these numbers back as balance text. The exchange and hub helpers register their
 * screen's replies, start the activity and wait until the first load is visible, so every test
 * starts from a filled screen. Outgoing calls are checked afterwards through sent and
 * Backend.take.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import backend.Backend
import com.beldelin.tea.mobile.WalletUi.row
import com.beldelin.tea.mobile.WalletUi.sent
import com.beldelin.tea.mobile.WalletUi.text
import com.beldelin.tea.mobile.WalletUi.texts
import com.beldelin.tea.mobile.WalletUi.until
import com.beldelin.tea.mobile.farm.DiamondRechargeActivity
import com.beldelin.tea.mobile.fix.R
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

@RunWith(RobolectricTestRunner::class)
class ExchangeServiceTest {
    @Before
    fun setUp() {
        WalletUi.signIn()
        // The exchange and hub screens share this wallet reply, and both of their balance lines
        // are built from these two numbers.
        Backend.on("GET", "/api/tea/wallet", """{"data":{"chapiao":3,"gongfen":400}}""")
    }

    /**
     * The rate and config replies are registered before the activity is built because the screen
     * reads them during setup. The helper returns only when the balance line shows the wallet from
     * setUp.
     */
    private fun exchange() = run {
        Backend.on("GET", "/api/tea/exchange/rate", """{"data":{"price":0.125,"burnedTotal":30}}""")
        // The tests read this config back: minAmount 10 becomes the field hint and the lower
        // bound, and the burn rates in basis points become percentages, with 50 bps shown as 0.5%
        // and 0 as 0.0%.
        Backend.on("GET", "/api/tea/exchange/config",
            """{"config":{"direction":"gongfen_to_chapiao","minAmount":10,"gongfenBurnBps":50,"chapiaoBurnBps":0}}""")
        Robolectric.buildActivity(MExchangeActivity::class.java).setup().get()
            .also { a -> until { text(a, R.id.exBal) == "我的茶票 3 · 工分 400" } }
    }

    @Test
    fun exchangeGongfenForChapiaoWithPaymentPassword() {
        Backend.on("POST", "/api/tea/exchange", """{"success":true,"data":{"gotChapiao":2}}""")
        val a = exchange()
        // The price 0.125 from the rate reply is printed as it arrives, with no rounding.
        assertEquals("当前动态价：1 茶票 = 0.125 工分", text(a, R.id.exRate))
        assertEquals("已销毁 30 茶票", text(a, R.id.exBurned))
        assertEquals("服务端规则：工分销毁 0.5% · 茶票销毁 0.0%", text(a, R.id.exRule))
        assertEquals("最低 10", a.findViewById<EditText>(R.id.exAmt).hint.toString())
        a.findViewById<EditText>(R.id.exAmt).setText("20")
        a.findViewById<View>(R.id.exToChapiao).performClick()
        // The confirm dialog's own view is the password field, and the value typed there is sent
        // as paypass in the POST body.
        val d = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(d).view as EditText).setText("135790")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The success message carries gotChapiao 2 from the reply, not the 20 that was typed.
        until { text(a, R.id.exMsg) == "✅ 兑换成功：茶票 +2" }
        val b = sent("POST", "/api/tea/exchange")
        assertEquals("gongfen_to_chapiao", b.getString("direction"))
        assertEquals(20, b.getInt("amount"))
        assertEquals("135790", b.getString("paypass"))
    }

    @Test
    fun exchangeBelowMinimumIsRefused() {
        val a = exchange()
        a.findViewById<EditText>(R.id.exAmt).setText("9")
        a.findViewById<View>(R.id.exToChapiao).performClick()
        // Amount 9 is below minAmount 10. The dialog is confirmed with no password and the screen
        // still refuses, so no exchange request reaches the backend.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { text(a, R.id.exMsg) == "❌ 请输入不少于 10 的数量" }
        assertNull(Backend.take("POST", "/api/tea/exchange"))
    }

    /**
     * Registers the four balance sources for the hub, and founder decides whether the bank status
     * marks the user as a founder. The wait covers both the diamond text and the bank status
     * request, so that request has been made before any assertion runs.
     */
    private fun hub(founder: Boolean) = run {
        Backend.on("GET", "/api/wallet/balance", """{"data":{"walletBalance":12.5}}""")
        Backend.on("GET", "/api/user/gold-coins", """{"data":{"goldCoins":7}}""")
        Backend.on("GET", "/api/user/diamonds", """{"data":{"totalDiamonds":99}}""")
        Backend.on("GET", "/api/tea/bank/status", """{"data":{"isFounder":$founder}}""")
        Robolectric.buildActivity(MServiceActivity::class.java).setup().get()
            .also { a -> until { text(a, R.id.svDiaText) == "99 钻石" && Backend.take("GET", "/api/tea/bank/status") != null } }
    }

    @Test
    fun servicesHubShowsBalancesAndOpensEachScreen() {
        val a = hub(founder = true)
        assertEquals("茶票 3 · 工分 400", text(a, R.id.svWalBal))
        // walletBalance 12.5 is formatted with two decimals as ¥12.50.
        assertEquals("¥12.50", text(a, R.id.svBalText))
        assertEquals("7 金币", text(a, R.id.svGiftText))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.svBank).visibility)
        // Each click is followed at once by reading the next started activity, so the result pairs
        // each entry with its screen in click order.
        val opened = listOf(R.id.svWallet, R.id.svChain, R.id.svBank, R.id.svBalance, R.id.svGifts, R.id.svDiamonds).map {
            a.findViewById<View>(it).performClick()
            shadowOf(a).nextStartedActivity
        }
        assertEquals(listOf(MWalletActivity::class, MChainActivity::class, MBankActivity::class, MCashWalletActivity::class,
            MAssetsActivity::class, DiamondRechargeActivity::class).map { it.java.name }, opened.map { it.component!!.className })
        // Index 4 is the svGifts entry, and it opens the assets screen with kind set to gift.
        assertEquals("gift", opened[4].getStringExtra("kind"))
    }

    @Test
    fun servicesHubHidesBankFromNonFounders() {
        val a = hub(founder = false)
        // The wait is needed because the bank status reply can be handled after hub returns, and
        // only then is the entry hidden.
        until { a.findViewById<View>(R.id.svBank).visibility == View.GONE }
    }

    @Test
    fun diamondRechargeOpensDiamondsPageWithToken() {
        val a = Robolectric.buildActivity(DiamondRechargeActivity::class.java).setup().get()
        // The WebView is taken as the first child of the content frame, so the activity's content
        // view must be the WebView itself.
        val wv = a.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as WebView }
        val sw = shadowOf(wv)
        assertEquals("https://tea.example/", sw.lastLoadedUrl)
        // Robolectric does not load pages, so onPageFinished is called directly. After that call
        // the activity is expected to write the signed-in token into localStorage and then load
        // the diamonds page.
        sw.webViewClient.onPageFinished(wv, "https://tea.example/")
        assertTrue(sw.lastEvaluatedJavascript.contains("localStorage.setItem('auth_token', '${WalletUi.TOKEN}')"))
        assertEquals("https://tea.example/user/diamonds", sw.lastLoadedUrl)
    }

    @Test
    fun giftsReceivedAndDiamondLog() {
        Backend.on("GET", "/api/gifts/received",
            """{"data":{"records":[{"giftName":"玫瑰","priceDiamonds":5,"senderName":"","createdAt":"2024-05-01T10:20:30.000Z"}]}}""")
        Backend.on("GET", "/api/user/diamonds",
            """{"data":{"logs":[{"amount":-10,"type":"gift","remark":"","createdAt":"2024-05-02T09:00:00Z"}]}}""")
        val g = Robolectric.buildActivity(MAssetsActivity::class.java, Intent().putExtra("kind", "gift")).setup().get()
        assertEquals("我的礼物", text(g, R.id.maTitle))
        // An empty senderName is shown as the anonymous label (匿名), and createdAt is cut down to
        // month-day and hour:minute.
        assertEquals("🧧 玫瑰  ·  5钻\n来自 匿名  ·  05-01 10:20", texts(row(g, R.id.maRv, 0)))
        val d = Robolectric.buildActivity(MAssetsActivity::class.java, Intent().putExtra("kind", "diamond")).setup().get()
        assertEquals("钻石明细", text(d, R.id.maTitle))
        // An amount of -10 prints as -10.0. With an empty remark, the type gift also fills the
        // second line.
        assertEquals("-10.0 钻石  ·  gift\ngift  05-02 09:00", texts(row(d, R.id.maRv, 0)))
        assertEquals(View.GONE, d.findViewById<View>(R.id.maEmpty).visibility)
        sent("GET", "/api/user/diamonds")
    }
}

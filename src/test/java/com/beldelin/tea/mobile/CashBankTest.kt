/*
 * Tests the cash wallet and bank screens under Robolectric. setUp signs in through WalletUi and
 * stubs the balance, bound-account and tea-wallet replies. Each test then opens a screen, waits
 * with until for text showing the replies were applied, and taps views. It reads back the JSON
 * that the screen posted using sent. The withdraw and bind tests fill AlertDialog forms by child
 * index. The bank tests build the status reply around a loans array, so the number of loans, the
 * founder flag and the plan chips can change from test to test.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.WalletUi.row
import com.beldelin.tea.mobile.WalletUi.sent
import com.beldelin.tea.mobile.WalletUi.text
import com.beldelin.tea.mobile.WalletUi.texts
import com.beldelin.tea.mobile.WalletUi.until
import com.beldelin.tea.mobile.fix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CashBankTest {
    @Before
    fun setUp() {
        WalletUi.signIn()
        // Balance 250.5 is shown with two decimals as ¥250.50; the withdrawal's amount 100 and fee
        // 5 appear as -¥100.00 and ¥5.00.
        Backend.on("GET", "/api/wallet/balance", """{"data":{"walletBalance":250.5,
            "withdraws":[{"amount":100,"fee":5,"status":"paid","createdAt":"2024-05-01T08:00:00Z"}],"commissions":[]}}""")
        Backend.on("GET", "/api/wallet/bind-account", """{"data":{"account":{"accountType":"alipay","accountName":"张三","accountNo":"a@b.cn"}}}""")
        Backend.on("GET", "/api/tea/wallet", """{"data":{"chapiao":30,"gongfen":400}}""")
    }

    /**
     * Waits until the balance no longer shows its initial text, so the replies have been applied
     * before any assertion.
     */
    private fun cash() = Robolectric.buildActivity(MCashWalletActivity::class.java).setup().get()
        .also { a -> until { text(a, R.id.cwBalance) != "¥0.00" } }

    /**
     * The dialog's custom view: for withdraw, child 0 is the amount field; for bind, children 0 to
     * 2 are the type toggle, the name field and the number field.
     */
    private fun dialogView() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun cashBalanceWithdrawalsAndBoundAccount() {
        val a = cash()
        assertEquals("¥250.50", text(a, R.id.cwBalance))
        assertEquals("可提现 · 手续费 5%", text(a, R.id.cwHint))
        assertEquals("支付宝 · 张三 · a@b.cn", text(a, R.id.cwAcct))
        // The row's texts, joined by newlines: amount, status with fee, and date.
        assertEquals("-¥100.00\n已打款 · 手续费 ¥5.00\n2024-05-01", texts(row(a, R.id.cwWithdrawRv, 0)))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cwCEmpty).visibility)
        sent("GET", "/api/wallet/bind-account")
    }

    @Test
    fun withdrawBelow100IsRefusedAndAbove100Sent() {
        Backend.on("POST", "/api/wallet/withdraw", """{"success":true}""")
        val a = cash()
        a.findViewById<View>(R.id.cwWithdrawBtn).performClick()
        (dialogView().getChildAt(0) as EditText).setText("99")
        // 99 is below the 100 minimum, so the screen only shows a toast and no withdraw request is
        // recorded.
        confirm()
        until { ShadowToast.getTextOfLatestToast() == "提现金额需 ≥ ¥100" }
        assertNull(Backend.take("POST", "/api/wallet/withdraw"))
        a.findViewById<View>(R.id.cwWithdrawBtn).performClick()
        (dialogView().getChildAt(0) as EditText).setText("120")
        confirm()
        until { ShadowToast.getTextOfLatestToast() == "✅ 提现申请已提交" }
        // The entered amount is sent as diamonds: typing 120 gives 120.0.
        assertEquals(120.0, sent("POST", "/api/wallet/withdraw").getDouble("diamonds"), 0.0)
    }

    @Test
    fun bindWechatAccount() {
        Backend.on("POST", "/api/wallet/bind-account", """{"success":true}""")
        val a = cash()
        a.findViewById<View>(R.id.cwBindBtn).performClick()
        val v = dialogView()
        (v.getChildAt(0) as TextView).performClick()
        // A single tap on child 0 changes the collection type, and the request then carries
        // accountType wechat.
        assertEquals("收款方式：微信支付", (v.getChildAt(0) as TextView).text.toString())
        (v.getChildAt(1) as EditText).setText("李四")
        (v.getChildAt(2) as EditText).setText("wx123")
        confirm()
        until { ShadowToast.getTextOfLatestToast() == "✅ 绑定成功" }
        val b = sent("POST", "/api/wallet/bind-account")
        assertEquals("wechat", b.getString("accountType"))
        assertEquals("李四", b.getString("accountName"))
        assertEquals("wx123", b.getString("accountNo"))
    }

    private fun bank(loans: String, founder: Boolean = true) = run {
        // Rate 1.5 and two plans: 30 days ×1.2 at 5% and 60 days ×1.5 at 8%.
        Backend.on("GET", "/api/tea/bank/status", """{"data":{"rate":1.5,"isFounder":$founder,
            "loanPlans":[{"days":30,"mult":1.2,"rate":0.05},{"days":60,"mult":1.5,"rate":0.08}],"loans":$loans}}""")
        // Waits for the balance line, which proves that the tea-wallet reply has been applied.
        Robolectric.buildActivity(MBankActivity::class.java).setup().get()
            .also { a -> until { text(a, R.id.bkBal) == "我的茶票 30 · 工分 400" } }
    }

    private val oneLoan = """[{"id":"L1","pledgeChapiao":10,"loanGongfen":15,"days":30,"mult":1.2,"status":"active"}]"""

    @Test
    fun bankRatePlansLoansBorrowAndRepay() {
        Backend.on("POST", "/api/tea/bank/loan", """{"success":true,"data":{"message":"ok"}}""")
        Backend.on("POST", "/api/tea/bank/repay", """{"success":true}""")
        val a = bank(oneLoan)
        assertEquals("当日汇率：1 茶票 = 1.5 工分", text(a, R.id.bkRate))
        // One active loan out of a limit of 3 leaves 2.
        assertEquals("🏦 质押茶票借工分（剩余可贷 2 / 3 次）", text(a, R.id.bkLoanSection))
        assertEquals("30天 ×1.2（5%）\n60天 ×1.5（8%）", texts(a.findViewById(R.id.bkLoanChips)))
        assertEquals("质押 10 茶票 → 借 15 工分（30天 ×1.2）\n还款", texts(row(a, R.id.bkLoansRv, 0)))
        a.findViewById<EditText>(R.id.bkPledge).setText("20")
        a.findViewById<LinearLayout>(R.id.bkLoanChips).getChildAt(1).performClick()
        // The expected 45 matches 20 pledged × rate 1.5 × the 60-day plan's 1.5.
        assertEquals("预计可借：45 工分（60天）", text(a, R.id.bkLoanPreview))
        a.findViewById<View>(R.id.bkLoan).performClick()
        // take returning non-null shows that the loan request arrived; sent then reads its body.
        until { Backend.take("POST", "/api/tea/bank/loan") != null }
        val b = sent("POST", "/api/tea/bank/loan")
        assertEquals(20, b.getInt("pledgeChapiao"))
        assertEquals(60, b.getInt("days"))
        row(a, R.id.bkLoansRv, 0).findViewById<View>(R.id.bkAct).performClick()
        until { Backend.take("POST", "/api/tea/bank/repay") != null }
        assertEquals("L1", sent("POST", "/api/tea/bank/repay").getString("loanId"))
    }

    @Test
    fun bankRefusesFourthLoanAndSmallPledge() {
        // Three active loans reach the limit of 3, so the loan is refused before any request is
        // made.
        val a = bank("[" + List(3) { """{"id":"L$it","status":"active"}""" }.joinToString(",") + "]")
        assertEquals("🏦 质押茶票借工分（剩余可贷 0 / 3 次）", text(a, R.id.bkLoanSection))
        a.findViewById<EditText>(R.id.bkPledge).setText("50")
        a.findViewById<View>(R.id.bkLoan).performClick()
        until { text(a, R.id.bkMsg) == "❌ 已达贷款上限 3 笔，请先偿还一笔再贷" }
        // A repaid loan does not count against the limit, so the 9.5 pledge fails only on the
        // minimum of 10.
        val b = bank("""[{"id":"L9","status":"repaid"}]""")
        b.findViewById<EditText>(R.id.bkPledge).setText("9.5")
        b.findViewById<View>(R.id.bkLoan).performClick()
        until { text(b, R.id.bkMsg) == "❌ 质押茶票至少 10 张" }
        assertNull(Backend.take("POST", "/api/tea/bank/loan"))
    }

    @Test
    fun aLoanReplyThatIsNotJsonShowsFailure() {
        // A 502 reply with an HTML body cannot be parsed as JSON, and the screen must show its
        // generic failure message.
        Backend.on("POST", "/api/tea/bank/loan", "<html>502 Bad Gateway</html>", 502)
        val a = bank(oneLoan)
        a.findViewById<EditText>(R.id.bkPledge).setText("20")
        a.findViewById<View>(R.id.bkLoan).performClick()
        until { text(a, R.id.bkMsg) == "❌ 失败" }
    }

    @Test
    fun bankLoanIsForFoundersOnly() {
        // Non-founders get the lock message, and both the loan button and the loan section are
        // hidden.
        val a = bank("[]", founder = false)
        assertEquals("🔒 联邦银行仅对城市社区创始人开放", text(a, R.id.bkMsg))
        assertEquals(View.GONE, a.findViewById<View>(R.id.bkLoan).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.bkLoanSection).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bkLoansEmpty).visibility)
    }
}

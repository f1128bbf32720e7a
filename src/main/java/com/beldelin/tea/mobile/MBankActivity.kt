/*
 * Android screen for the federation bank, where community founders pledge chapiao (tea tickets) to
 * borrow gongfen (work points) and repay loans to redeem the tickets. onCreate wires the views and
 * starts load, which fetches bank status and wallet, refills rate, loanPlans, loans and isFounder,
 * and then redraws. Plan chips set loanDays. The pledge field and chips recompute the preview from
 * rate, the selected plan's mult and the pledge amount. doLoan and doRepay call ImApi, show the
 * outcome in bkMsg and call load again, so the list and balances always come from the server.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 联邦银行：查看汇率与贷款档位，质押茶票借工分、还款赎回茶票。
 */
class MBankActivity : AppCompatActivity() {

    /**
     * Runs on the main dispatcher, so coroutine code after each suspension resumes on the UI
     * thread and mutates loans and loanPlans there.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Chapiao-to-gongfen rate from the last load; it falls back to 1.0 when the status call fails.
     */
    private var rate = 1.0
    /**
     * Controls both whether the loan controls are shown and whether the preview computes anything.
     */
    private var isFounder = false
    // 最多同时持有 3 笔贷款
    companion object { const val MAX_LOANS = 3 }
    /**
     * One loan tier: term in days, payout multiplier, and a rate that chips show as a rounded
     * percent.
     */
    private data class Plan(val days: Int, val mult: Double, val rate: Double)
    private val loanPlans = mutableListOf<Plan>()
    private val loans = mutableListOf<JSONObject>()

    /**
     * Selected term; a plan is only used if its days equal this value, so a term with no matching
     * plan previews 0.
     */
    private var loanDays = 30

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank)
        findViewById<View>(R.id.bkBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.bkLoan).setOnClickListener { doLoan() }
        findViewById<EditText>(R.id.bkPledge).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { refreshPreview() }
        })
        findViewById<RecyclerView>(R.id.bkLoansRv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.bkLoansRv).adapter = LoansAdapter()
        scope.launch { load() }
    }

    override fun onDestroy() {
        // Cancels pending load, loan and repay coroutines so they stop before touching views of a
        // destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    private fun token() = getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).getString("***", "") ?: ""

    private suspend fun load() {
        // A thrown error becomes null, so a failed call leaves every field at its default: rate
        // 1.0, balances 0, no loans, not a founder.
        val st = runCatching { ImApi.bankStatus(token()) }.getOrNull()
        val b = st?.optJSONObject("data")
        val w = runCatching { ImApi.teaWallet(token()) }.getOrNull()?.optJSONObject("data")
        rate = b?.optDouble("rate", 1.0) ?: 1.0
        // Both lists are cleared before parsing, so repeated loads replace the data rather than
        // append to it.
        loanPlans.clear(); loans.clear()
        parsePlans(b?.optJSONArray("loanPlans"))
        parseArr(b?.optJSONArray("loans"), loans)
        val cp = w?.optLong("chapiao", 0) ?: 0L
        val gf = w?.optLong("gongfen", 0) ?: 0L
        isFounder = b?.optBoolean("isFounder", false) ?: false

        val used = activeLoanCount()
        // Clamped so the header never shows a negative count, e.g. 4 active loans gives 0, not -1.
        val remain = (MAX_LOANS - used).coerceAtLeast(0)

        runOnUiThread {
            findViewById<TextView>(R.id.bkBal).text = "我的茶票 $cp · 工分 $gf"
            findViewById<TextView>(R.id.bkRate).text = "当日汇率：1 茶票 = $rate 工分"
            findViewById<TextView>(R.id.bkLoansEmpty).visibility =
                if (loans.isEmpty()) View.VISIBLE else View.GONE
            findViewById<RecyclerView>(R.id.bkLoansRv).adapter?.notifyDataSetChanged()

            val sec = findViewById<TextView>(R.id.bkLoanSection)
            if (isFounder) {
                sec.text = "🏦 质押茶票借工分（剩余可贷 ${remain} / ${MAX_LOANS} 次）"
            } else {
                sec.text = "🏦 质押茶票借工分"
            }
            val showLoan = isFounder
            sec.visibility = if (showLoan) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.bkLoan).visibility = if (showLoan) View.VISIBLE else View.GONE
            findViewById<EditText>(R.id.bkPledge).visibility = if (showLoan) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.bkLoanPreview).visibility = if (showLoan) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.bkLoanChips).visibility = if (showLoan) View.VISIBLE else View.GONE
            // 普通用户未开通时，用提示文字替代空白
            val msgView = findViewById<TextView>(R.id.bkMsg)
            msgView.text = if (!showLoan) "🔒 联邦银行仅对城市社区创始人开放" else ""
            // 普通用户连"质押借工分"小标题也隐藏
            if (!showLoan) {
                findViewById<TextView>(R.id.bkLoanSection).visibility = View.GONE
            }
            // Re-run after isFounder and rate change so the preview matches the new status.
            refreshPreview()
        }
    }

    private fun parsePlans(a: JSONArray?) {
        if (a == null) return
        (0 until a.length()).forEach { val o = a.optJSONObject(it); loanPlans.add(Plan(o.optInt("days",30), o.optDouble("mult",1.0), o.optDouble("rate",0.0))) }
        runOnUiThread { renderPlanChips() }
    }
    private fun parseArr(a: JSONArray?, dst: MutableList<JSONObject>) {
        if (a == null) return
        (0 until a.length()).forEach { dst.add(a.optJSONObject(it)) }
    }

    private fun renderPlanChips() {
        val box = findViewById<LinearLayout>(R.id.bkLoanChips)
        box.removeAllViews()
        loanPlans.forEach { p -> box.addView(chip(p)) }
    }
    private fun chip(p: Plan): View {
        // The chip for the current loanDays gets the selected background and blue text.
        val sel = loanDays == p.days
        return TextView(this).apply {
            // Rate 0.05 shows as Math.round(5.0) = 5, i.e. "5%".
            text = "${p.days}天 ×${fmtMult(p.mult)}（${Math.round(p.rate*100)}%）"; textSize = 13f; setPadding(dp(10), dp(6), dp(10), dp(6))
            background = ContextCompat.getDrawable(this@MBankActivity, if (sel) R.drawable.bg_quiz_sel else R.drawable.bg_input)
            setTextColor(if (sel) 0xFF4F7DF9.toInt() else 0xFF333333.toInt())
            // Tapping redraws all chips so that exactly the tapped term is highlighted.
            setOnClickListener { loanDays = p.days; renderPlanChips(); refreshPreview() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(8) }
        }
    }
    /**
     * 2.0 prints as "2"; 1.5 formats to "1.50", then trimming zeros and the dot gives "1.5".
     */
    private fun fmtMult(m: Double): String = if (m == Math.floor(m) && !m.isInfinite()) m.toInt().toString() else String.format("%.2f", m).trimEnd('0').trimEnd('.')
    private fun refreshPreview() {
        val p = loanPlans.firstOrNull { it.days == loanDays }
        val pl = num(findViewById<EditText>(R.id.bkPledge).text.toString())
        // 非创始人预览固定为 0
        val est = if (p == null || !isFounder) 0 else Math.floor(pl * rate * p.mult).toInt()
        findViewById<TextView>(R.id.bkLoanPreview).text = "预计可借：$est 工分（${loanDays}天）"
    }
    /**
     * Blank or non-numeric input counts as 0.0.
     */
    private fun num(s: String) = s.trim().toDoubleOrNull() ?: 0.0
    /**
     * Converts dp to pixels and truncates, e.g. 10 at density 2.75 gives 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ---------- 动作 ----------
    private fun doLoan() {
        // 达到上限时拒绝贷款
        if (activeLoanCount() >= MAX_LOANS) { msg("❌ 已达贷款上限 ${MAX_LOANS} 笔，请先偿还一笔再贷"); return }

        // Non-numeric input becomes 0.0 and so fails the minimum check below.
        val amt = findViewById<EditText>(R.id.bkPledge).text.toString().trim().toDoubleOrNull() ?: 0.0
        if (amt < 10) { msg("❌ 质押茶票至少 10 张"); return }
        scope.launch {
            // The pledge is truncated to whole tickets, e.g. 12.7 is sent as 12.
            val r = runCatching { ImApi.bankLoan(token(), amt.toInt(), loanDays) }.getOrNull()
            // A null response means the call threw, and only a generic failure is shown.
            if (r != null) go(r, "🏦 质押成功：") else msg("❌ 失败")
        }
    }

    /**
     * A loan counts as active unless its status is one of the four closed words; an empty or
     * missing status also counts as active.
     */
    private fun activeLoanCount(): Int =
        loans.count { val st = it.optString("status", ""); st.isEmpty() || (st != "repaid" && st != "closed" && st != "settled" && st != "cleared") }

    private suspend fun go(r: JSONObject, okPrefix: String) {
        msg("处理中…")
        // On success it shows the prefix plus the server's data.message, else the server error;
        // each falls back to a fixed word when empty.
        if (r.optBoolean("success", false)) msg(okPrefix + (r.optJSONObject("data")?.optString("message", "成功") ?: "成功"))
        else msg("❌ " + r.optString("error").ifEmpty { "失败" })
        // Reloads so the balances, loan list and remaining-loan count reflect the change.
        load()
    }

    private fun doRepay(loan: JSONObject) {
        scope.launch {
            msg("处理中…")
            // 按贷款 id 还款
            val r = runCatching { ImApi.bankRepay(token(), loan.optString("id")) }.getOrNull()
            // success defaults to false, so a missing flag or a null response goes to the error
            // branch.
            if (r?.optBoolean("success") == true) msg("✅ 还款成功，茶票已赎回，已释放 1 次贷款额度")
            else msg("❌ " + (r?.optString("error") ?: "").ifEmpty { "还款失败" })
            load()
        }
    }
    private fun msg(s: String) = runOnUiThread { findViewById<TextView>(R.id.bkMsg).text = s }

    // ---------- Adapters ----------
    private inner class LoansAdapter : RecyclerView.Adapter<VH>() {
        /**
         * Reads the live loans list, which load replaces before it calls notifyDataSetChanged.
         */
        override fun getItemCount() = loans.size
        override fun onCreateViewHolder(p: ViewGroup, vt: Int) = VH(layoutInflater.inflate(R.layout.item_bank, p, false))
        override fun onBindViewHolder(h: VH, i: Int) {
            val l = loans[i]
            // 列表显示"质押→借出"完整信息
            h.name.text = "质押 ${l.optInt("pledgeChapiao", 0)} 茶票 → 借 ${l.optInt("loanGongfen", 0)} 工分（${l.optInt("days", 0)}天 ×${l.optDouble("mult", 1.0)}）"
            // The listener captures this row's JSON object, so repayment uses the id of the loan
            // shown in this row.
            h.act.text = "还款"; h.act.setOnClickListener { doRepay(l) }
        }
    }
    private class VH(v: View) : RecyclerView.ViewHolder(v) {
        var name: TextView = v.findViewById(R.id.bkName); var act: TextView = v.findViewById(R.id.bkAct)
    }
}

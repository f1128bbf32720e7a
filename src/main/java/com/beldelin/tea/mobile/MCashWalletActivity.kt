/*
 * Shows a cash wallet screen: it loads the balance, withdrawal records and commission records
 * through ImApi, shows them in two RecyclerViews, and lets the user request a withdrawal or bind a
 * payout account through dialogs. load() is the single refresh path. It fills the shared balance
 * and the two lists, then on the UI thread updates the texts, enables withdrawing from ¥100 up,
 * and notifies both adapters, which read those same lists. A successful withdrawal or binding
 * calls load() again. Jobs run in a Main-dispatched scope that onDestroy cancels.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beldelin.tea.mobile.fix.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class MCashWalletActivity : AppCompatActivity() {
  /**
   * Launched jobs start on the main thread. Cancelling in onDestroy stops pending loads and
   * submissions once the activity is gone.
   */
  private val scope = CoroutineScope(Dispatchers.Main)
  private var balance = 0.0
  /**
   * parseArr refills these lists in place. The adapters keep no copy, so they show the new
   * contents after notifyDataSetChanged.
   */
  private val withdraws = mutableListOf<JSONObject>()
  private val commissions = mutableListOf<JSONObject>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_cashwallet)
    findViewById<View>(R.id.cwBack).setOnClickListener { finish() }
    findViewById<View>(R.id.cwWithdrawBtn).setOnClickListener { withdrawDialog() }
    findViewById<View>(R.id.cwBindBtn).setOnClickListener { bindDialog() }

    val wRv = findViewById<RecyclerView>(R.id.cwWithdrawRv)
    wRv.layoutManager = LinearLayoutManager(this)
    wRv.adapter = WithdrawAdapter()
    val cRv = findViewById<RecyclerView>(R.id.cwCommRv)
    cRv.layoutManager = LinearLayoutManager(this)
    cRv.adapter = CommAdapter()

    // runCatching swallows anything load throws, so a failed first load leaves the views in their
    // layout defaults.
    scope.launch { runCatching { load() } }
  }

  override fun onDestroy() {
    scope.cancel()
    super.onDestroy()
  }

  /**
   * getString can return null, and the elvis operator turns that into a non-null String.
   */
  private fun token(): String = getSharedPreferences("beldelin_tea_pref", 0).getString("***", "") ?: ""
  /**
   * Always two decimals, e.g. 99.5 becomes "99.50", using the default locale's formatting.
   */
  private fun fmt(v: Double) = String.format("%.2f", v)

  private suspend fun load() {
    val res = runCatching { ImApi.walletBalance(token()) }.getOrNull()
    var data = res?.optJSONObject("data")
    // Without a "data" object, retry and use the whole response
    if (data == null) data = runCatching { ImApi.walletBalance(token()) }.getOrNull() ?: run { toast("⚠ 加载失败"); return }
    // Prefers walletBalance, then balance, then 0.0; e.g. {"balance":150} yields 150.0.
    balance = data!!.optDouble("walletBalance", data.optDouble("balance", 0.0))
    parseArr(data.optJSONArray("withdraws"), withdraws)
    parseArr(data.optJSONArray("commissions"), commissions)
    // If this call fails, bind is null and the account text is left as it was. If it succeeds
    // without an account, the not-bound text is shown.
    val bind = runCatching { ImApi.walletBindAccount(token()) }.getOrNull()
    val account = bind?.optJSONObject("data")?.optJSONObject("account")
    runOnUiThread {
      findViewById<TextView>(R.id.cwBalance).text = "¥${fmt(balance)}"
      // The ¥100 threshold matches the check in withdrawDialog; a balance of 99.99 shows the
      // threshold hint and disables the button.
      findViewById<TextView>(R.id.cwHint).text = if (balance < 100) "满 ¥100 可提现 · 手续费 5%" else "可提现 · 手续费 5%"
      if (bind != null) findViewById<TextView>(R.id.cwAcct).text = acctName(account)
      findViewById<Button>(R.id.cwWithdrawBtn).isEnabled = balance >= 100
      findViewById<RecyclerView>(R.id.cwWithdrawRv).adapter?.notifyDataSetChanged()
      findViewById<RecyclerView>(R.id.cwCommRv).adapter?.notifyDataSetChanged()
      findViewById<TextView>(R.id.cwWEmpty).visibility = if (withdraws.isEmpty()) View.VISIBLE else View.GONE
      findViewById<TextView>(R.id.cwCEmpty).visibility = if (commissions.isEmpty()) View.VISIBLE else View.GONE
    }
  }

  private fun acctName(acct: JSONObject?): String {
    if (acct == null) return "尚未绑定收款账号"
    // Any accountType other than "alipay", including a missing one, is labelled as WeChat Pay.
    val n = if (acct.optString("accountType") == "alipay") "支付宝" else "微信支付"
    val no = acct.optString("accountNo"); val name = acct.optString("accountName")
    // e.g. alipay, name 张三 and blank number gives "支付宝 · 张三"; the number is appended only when
    // non-blank.
    return "$n · $name" + (if (no.isNotBlank()) " · $no" else "")
  }

  private fun parseArr(arr: JSONArray?, dst: MutableList<JSONObject>) {
    // Clearing first means a missing array yields an empty list instead of stale entries.
    dst.clear(); if (arr == null) return
    for (i in 0 until arr.length()) dst.add(arr.optJSONObject(i))
  }

  private fun withdrawDialog() {
    val input = EditText(this).apply { hint = "提现金额（满 ¥100，手续费5%）"; inputType = android.text.InputType.TYPE_CLASS_NUMBER }
    val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20,8,20,0); addView(input) }
    AlertDialog.Builder(this).setTitle("申请提现").setView(wrap)
      .setPositiveButton("提交") { _, _ ->
        val amt = input.text.toString().toDoubleOrNull() ?: 0.0
        if (amt < 100) { toast("提现金额需 ≥ ¥100"); return@setPositiveButton }
        scope.launch {
          val r = runCatching { ImApi.walletWithdraw(token(), amt) }.getOrNull()
          // Only an explicit success true counts. A failed request or a blank error falls back to
          // the generic failure text.
          if (r?.optBoolean("success", false) == true) { toast("✅ 提现申请已提交"); load() }
          else toast("⚠ " + (r?.optString("error")?.takeIf { it.isNotBlank() } ?: "提现失败"))
        }
      }.setNegativeButton("取消", null).show()
  }

  private fun bindDialog() {
    val nameIn = EditText(this).apply { hint = "收款人全名（身份证姓名）" }
    val accIn = EditText(this).apply { hint = "账号（选填）" }
    // 0 means alipay and 1 means wechat. Tapping typeBtn toggles it, and the save handler reads
    // the captured value.
    var sel = 0
    val typeBtn = TextView(this).apply { text = "收款方式：支付宝"; setPadding(4,8,4,8) }
    // Index 0 places the type toggle above the name and account fields.
    val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20,8,20,0); addView(typeBtn, 0); addView(nameIn); addView(accIn) }
    typeBtn.setOnClickListener { sel = if (sel == 0) 1 else 0; typeBtn.text = "收款方式：${if (sel == 0) "支付宝" else "微信支付"}" }
    AlertDialog.Builder(this).setTitle("绑定收款账号").setView(wrap)
      .setPositiveButton("保存") { _, _ ->
        val n = nameIn.text.toString().trim()
        if (n.isEmpty()) { toast("请填写收款人姓名"); return@setPositiveButton }
        val type = if (sel == 0) "alipay" else "wechat"
        scope.launch {
          // The account number is optional and may be sent empty; the last argument is always "".
          val r = runCatching { ImApi.walletBindAccountSave(token(), type, n, accIn.text.toString().trim(), "") }.getOrNull()
          if (r?.optBoolean("success", false) == true) { toast("✅ 绑定成功"); load() }
          else toast("⚠ " + (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "绑定失败"))
        }
      }.setNegativeButton("取消", null).show()
  }

  /**
   * Posting to the UI thread lets coroutine code and dialog callbacks call this alike.
   */
  private fun toast(m: String) = runOnUiThread { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }

  /**
   * Amounts are shown negative, the fee is appended only when above zero, and createdAt keeps its
   * first 10 characters.
   */
  private inner class WithdrawAdapter : RecyclerView.Adapter<VH>() {
    override fun getItemCount() = withdraws.size
    override fun onCreateViewHolder(p: ViewGroup, vt: Int) = VH(layoutInflater.inflate(R.layout.item_cashwallet, p, false))
    override fun onBindViewHolder(h: VH, i: Int) {
      val it = withdraws[i]
      h.main.text = "-¥${fmt(it.optDouble("amount", 0.0))}"
      h.sub.text = statusLabel(it.optString("status")) + (if (it.optDouble("fee", 0.0) > 0) " · 手续费 ¥${fmt(it.optDouble("fee"))}" else "")
      h.time.text = it.optString("createdAt", "").take(10)
    }
  }
  /**
   * Amounts are shown positive, and a blank remark is replaced with a default label.
   */
  private inner class CommAdapter : RecyclerView.Adapter<VH>() {
    override fun getItemCount() = commissions.size
    override fun onCreateViewHolder(p: ViewGroup, vt: Int) = VH(layoutInflater.inflate(R.layout.item_cashwallet, p, false))
    override fun onBindViewHolder(h: VH, i: Int) {
      val it = commissions[i]
      h.main.text = "+¥${fmt(it.optDouble("commissionAmount", 0.0))}"
      h.sub.text = it.optString("remark").ifBlank { "推荐佣金" }
      h.time.text = it.optString("createdAt", "").take(10)
    }
  }
  /**
   * Known status codes map to labels; any other code is shown unchanged.
   */
  private fun statusLabel(s: String) = when (s) {
    "paid" -> "已打款"; "approved" -> "已通过"; "pending" -> "待审核"; "rejected" -> "已驳回"; "active" -> "绑定中"; else -> s
  }
  /**
   * Both adapters share this holder and the item_cashwallet layout.
   */
  private class VH(v: View) : RecyclerView.ViewHolder(v) {
    var main: TextView = v.findViewById(R.id.cwMain)
    var sub: TextView = v.findViewById(R.id.cwSub)
    var time: TextView = v.findViewById(R.id.cwTime)
  }
}

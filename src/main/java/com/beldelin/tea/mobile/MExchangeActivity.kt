/*
 * Runs a screen that exchanges one balance for another. It loads the exchange rate, the exchange
 * config and the wallet balances from ImApi, and shows them. The path of an exchange is: button,
 * then confirmExchange's password dialog, then doEx, then ImApi.exchangeDo, then load again to
 * refresh the screen. Two fields are shared between the steps: load sets exchangeDirection and
 * minExchangeAmount, and doEx reads them. Because of this, doEx refuses to run until a load has
 * stored a direction.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MExchangeActivity : AppCompatActivity() {
    /**
     * Coroutines here run on the main dispatcher, and onDestroy cancels this scope so pending
     * loads and exchanges stop with the activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    var paypassInput: EditText? = null
    /**
     * This is the lower bound doEx checks. load replaces it with the server's minAmount raised to
     * at least 1, so a server value of 0 gives 1.
     */
    private var minExchangeAmount = 1
    /**
     * This stays blank until a config with a direction arrives, and doEx treats blank as "rules
     * not loaded".
     */
    private var exchangeDirection: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange)

        findViewById<android.view.View>(R.id.exBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.exToChapiao).setOnClickListener { confirmExchange() }
        // exToGongfen is hidden here and again in load, so exToChapiao is the only button that can
        // start an exchange.
        findViewById<Button>(R.id.exToGongfen).visibility = android.view.View.GONE
        // If load throws, runCatching swallows the error, and the fields and views keep their
        // earlier values.
        scope.launch { runCatching { load() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun token(): String =
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""

    private suspend fun load() {
        // Each request is wrapped on its own, so one failed call leaves only its values at their
        // defaults (0 or empty) while the others still display.
        val rate = runCatching {
            ImApi.exchangeRate(token())
        }.getOrNull()
        val cfg = runCatching {
            ImApi.exchangeConfig(token())
        }.getOrNull()?.optJSONObject("config")
        val direction = cfg?.optString("direction", "") ?: ""
        exchangeDirection = direction
        val minAmount = cfg?.optInt("minAmount", 0) ?: 0
        minExchangeAmount = minAmount.coerceAtLeast(1)

        val wal = runCatching {
            ImApi.teaWallet(token())
        }.getOrNull()
        val d = wal?.optJSONObject("data")

        val price = rate?.optJSONObject("data")?.optDouble("price", 0.0) ?: 0.0
        val burnedTotal = rate?.optJSONObject("data")?.optLong("burnedTotal", 0L) ?: 0L
        val ch = d?.optLong("chapiao", 0) ?: 0
        val gf = d?.optLong("gongfen", 0) ?: 0

        runOnUiThread {
            findViewById<TextView>(R.id.exRate).text = "当前动态价：1 茶票 = ${fmtPrice(price)} 工分"
            findViewById<TextView>(R.id.exBurned).text =
                if (burnedTotal > 0) "已销毁 $burnedTotal 茶票" else ""
            findViewById<TextView>(R.id.exBal).text = "我的茶票 $ch · 工分 $gf"
            // The hint uses the raw server minAmount, while doEx checks the coerced
            // minExchangeAmount.
            findViewById<EditText>(R.id.exAmt).hint =
                if (minAmount > 0) "最低 $minAmount" else "输入数量"
            findViewById<Button>(R.id.exToChapiao).visibility =
                if (direction == "gongfen_to_chapiao") android.view.View.VISIBLE else android.view.View.GONE
            findViewById<Button>(R.id.exToGongfen).visibility = android.view.View.GONE
            // Burn rates arrive in basis points and are divided by 100.0 for display, so 250 shows
            // as 2.5%.
            val gb = cfg?.optInt("gongfenBurnBps", 0) ?: 0
            val cb = cfg?.optInt("chapiaoBurnBps", 0) ?: 0
            findViewById<TextView>(R.id.exRule).text =
                "服务端规则：工分销毁 ${gb / 100.0}% · 茶票销毁 ${cb / 100.0}%"
        }
    }

    /**
     * Non-positive prices show a placeholder. Other prices are formatted to 8 decimals, then
     * trailing zeros and a dangling dot are removed: 0.125 becomes 0.12500000 and then 0.125, and
     * 2.0 becomes 2.
     */
    private fun fmtPrice(p: Double): String {
        if (p <= 0) return "…"
        if (p == 1.0) return "1"
        return String.format("%.8f", p).trimEnd('0').trimEnd('.')
    }

    fun doEx() {
        val direction = exchangeDirection
        if (direction.isBlank()) {
            msg("❌ 服务端兑换规则尚未加载")
            return
        }
        // Empty, non-numeric or out-of-range Int input becomes 0, which then fails the minimum
        // check.
        val n = runCatching { findViewById<EditText>(R.id.exAmt).text.toString().trim().toInt() }.getOrDefault(0)
        if (n < minExchangeAmount) { msg("❌ 请输入不少于 $minExchangeAmount 的数量"); return }
        scope.launch {
            findViewById<Button>(R.id.exToChapiao).isEnabled = false
            findViewById<Button>(R.id.exToGongfen).isEnabled = false
            msg("兑换中…")
            val r = runCatching { ImApi.exchangeDo(token(), direction, n) }.getOrNull()
            // Either a success or an ok flag counts as success.
            val ok = r != null && (r.optBoolean("success", false) || r.optBoolean("ok", false))
            // Amounts are read from a nested data object if one exists, otherwise from the
            // top-level response.
            val data = r?.optJSONObject("data") ?: r
            if (ok) {
                val got = if (direction == "gongfen_to_chapiao") data?.optLong("gotChapiao", 0) else data?.optLong("gotGongfen", 0)
                msg((if (direction == "gongfen_to_chapiao") "✅ 兑换成功：茶票 +" else "✅ 兑换成功：工分 +") + got)
            } else {
                val err = r?.optString("error")?.takeIf { it.isNotBlank() } ?: "兑换失败"
                msg("❌ $err")
            }
            // This reload refreshes balances and rules after success or failure, before the
            // buttons are enabled again.
            load()
            findViewById<Button>(R.id.exToChapiao).isEnabled = true
            findViewById<Button>(R.id.exToGongfen).isEnabled = true
        }
    }

    private fun msg(s: String) {
        runOnUiThread { findViewById<TextView>(R.id.exMsg).text = s }
    }

    /**
     * The confirm button copies the typed password into ImApi.paypassTmp and then calls doEx, even
     * if the field is empty. Cancel sets paypassTmp to null.
     */
    private fun confirmExchange() {
        paypassInput = EditText(this).apply {
            hint = "支付密码"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle("确认兑换")
            .setMessage("确认兑换工分为茶票？请输入支付密码")
            .setView(paypassInput)
            .setPositiveButton("确认兑换") { _, _ -> paypassInput?.let { ImApi.paypassTmp = it.text.toString() }; doEx() }
            .setNegativeButton("取消") { d, _ -> ImApi.paypassTmp = null; d.dismiss() }
            .show()
    }
}

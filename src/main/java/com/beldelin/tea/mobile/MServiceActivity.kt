/*
 * Shows a service hub whose tiles open the wallet, chain, bank, balance, gifts and
 * diamond-recharge screens. On creation it starts two coroutines on the main dispatcher. One
 * fetches balances through ImApi and writes them into text views. The other shows the bank tile
 * only when the server reports founder status. Both share one scope that onDestroy cancels, and
 * failed requests fall back to zero or false instead of surfacing an error.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.beldelin.tea.mobile.farm.DiamondRechargeActivity
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Locale

class MServiceActivity : AppCompatActivity() {
    /**
     * The scope ends with the activity only through the cancel in onDestroy, which stops pending
     * loads from touching a destroyed activity's views.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service)
        findViewById<View>(R.id.svBack).setOnClickListener { finish() }
        findViewById<View>(R.id.svWallet).setOnClickListener { startActivity(Intent(this, com.beldelin.tea.mobile.MWalletActivity::class.java)) }
        findViewById<View>(R.id.svChain).setOnClickListener { startActivity(Intent(this, com.beldelin.tea.mobile.MChainActivity::class.java)) }
        findViewById<View>(R.id.svBank).setOnClickListener { startActivity(Intent(this, com.beldelin.tea.mobile.MBankActivity::class.java)) }
        findViewById<View>(R.id.svBalance).setOnClickListener { startActivity(Intent(this, MCashWalletActivity::class.java)) }
        findViewById<View>(R.id.svGifts).setOnClickListener { startActivity(Intent(this, com.beldelin.tea.mobile.MAssetsActivity::class.java).putExtra("kind", "gift")) }
        findViewById<View>(R.id.svDiamonds).setOnClickListener { openDiamondRecharge() }

        // The outer runCatching swallows anything loadBalances throws, so the views keep their
        // layout text on failure.
        scope.launch {
            runCatching { loadBalances() }
        }
        scope.launch {
            runCatching { loadBankAccess() }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * An absent stored value yields an empty string, which is still passed to every ImApi call.
     */
    fun token(): String = getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).getString("***", "") ?: ""

    private suspend fun loadBalances() {
        // The four requests run one after another, and each is wrapped so a failure becomes null
        // and its figures fall back to zero.
        val walletResp = runCatching { ImApi.walletBalance(token()) }.getOrNull()
        val walletData = walletResp?.optJSONObject("data")
        // Prefers walletBalance, then balance, then 0.0; for example, data {"balance":12.5} gives
        // 12.5.
        val walletBalance = walletData?.let { it.optDouble("walletBalance", it.optDouble("balance", 0.0)) } ?: 0.0

        val goldResp = runCatching { ImApi.goldCoins(token()) }.getOrNull()
        val goldCoins = goldResp?.optJSONObject("data")?.optLong("goldCoins", 0L) ?: 0L

        val diamondResp = runCatching { ImApi.diamonds(token()) }.getOrNull()
        val totalDiamonds = diamondResp?.optJSONObject("data")?.optLong("totalDiamonds", 0L) ?: 0L

        val teaResp = runCatching { ImApi.teaWallet(token()) }.getOrNull()
        val teaData = teaResp?.optJSONObject("data")
        val chapiao = teaData?.optLong("chapiao", 0L) ?: 0L
        val gongfen = teaData?.optLong("gongfen", 0L) ?: 0L

        runOnUiThread {
            findViewById<TextView>(R.id.svWalBal).text = "茶票 $chapiao · 工分 $gongfen"
            // Locale.US keeps a decimal point on any device, so 12.5 renders as ¥12.50.
            findViewById<TextView>(R.id.svBalText).text = "¥${String.format(Locale.US, "%.2f", walletBalance)}"
            findViewById<TextView>(R.id.svGiftText).text = "$goldCoins 金币"
            findViewById<TextView>(R.id.svDiaText).text = "$totalDiamonds 钻石"
        }
    }

    private suspend fun loadBankAccess() {
        val status = runCatching { ImApi.bankStatus(token()) }.getOrNull()
        // A missing response or field counts as not a founder, which hides the bank tile.
        val founder = status?.optJSONObject("data")?.optBoolean("isFounder", false) ?: false
        runOnUiThread {
            runCatching { findViewById<View>(R.id.svBank).visibility = if (founder) View.VISIBLE else View.GONE }
        }
    }

    private fun openDiamondRecharge() {
        runOnUiThread {
            startActivity(Intent(this, DiamondRechargeActivity::class.java))
        }
    }
}

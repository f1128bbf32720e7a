/*
 * Runs a daily check-in screen that loads the user's status through ImApi and shows the streak,
 * the monthly count, a streak-based tree label and the sign-in and make-up buttons. Either button
 * starts a coroutine that calls the sign or make-up endpoint and reports the result. On success it
 * reloads the status so the buttons match the new state. All work runs on a main-thread scope that
 * onDestroy cancels.
 */
package com.beldelin.tea.mobile

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

// ── 每日签到页 ──
class MCheckinActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Only load sets this flag, and it decides whether the sign button is enabled and whether the
     * make-up button appears.
     */
    private var signedToday = false
    override fun onCreate(s: Bundle?) {
        super.onCreate(s); setContentView(R.layout.activity_mcheckin)
        findViewById<View>(R.id.ciBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.ciBtn).setOnClickListener { doSign(false) }
        findViewById<Button>(R.id.ciMakeup).setOnClickListener { doSign(true) }
        scope.launch { runCatching { load() } }
    }
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
    /**
     * A missing stored value becomes an empty string, which is still passed to every ImApi call.
     */
    private fun token() = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""
    private suspend fun load() {
        val r = runCatching { ImApi.checkinStatus(token()) }.getOrNull()
        // A thrown call or a response without a data object ends here with a failure message, and
        // the views keep their old text.
        val d = r?.optJSONObject("data") ?: run { runOnUiThread { msg("加载失败") }; return }
        val streak = d.optInt("streak",0); signedToday = d.optBoolean("signedToday",false)
        val month = d.optInt("monthSigned",0); val canMake = d.optBoolean("canMakeup",false)
        val makeupPrice = d.optInt("makeupPrice",10)
        runOnUiThread {
            findViewById<TextView>(R.id.ciStreak).text = "连续签到 $streak 天"
            findViewById<TextView>(R.id.ciMonth).text = "本月已签 $month 天 · 里程碑 7/15/30 天有大奖"
            findViewById<TextView>(R.id.ciTree).text = treeOf(streak)
            val b = findViewById<Button>(R.id.ciBtn); b.text = if (signedToday) "✅ 今日已签到" else "⭐ 立即签到"; b.isEnabled = !signedToday
            val m = findViewById<Button>(R.id.ciMakeup); m.visibility = if (canMake && !signedToday) View.VISIBLE else View.GONE; m.text = "🔔 补签 · $makeupPrice 工分"
        }
    }
    private fun doSign(makeup: Boolean) {
        scope.launch {
            msg("处理中…")
            val r = runCatching { if (makeup) ImApi.checkinMakeup(token()) else ImApi.checkinSign(token()) }.getOrNull()
            // Any result other than success true takes the else branch, whose text tries error,
            // then message, then a fixed fallback.
            if (r?.optBoolean("success", false) == true) {
                val d = r.optJSONObject("data"); val reward = d?.optInt("reward",0) ?: 0; val ms = d?.optInt("streak",0) ?: 0; val milestone = d?.optString("milestone") ?: ""
                // The reward and milestone suffix is added only for a normal sign-in, while a
                // make-up always shows the fixed text.
                msg(if (makeup) "补签成功" else "签到成功！+$reward 工分" + if (milestone.isNotBlank()) "  $milestone" else "")
                load()
            } else msg("失败：" + (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: r?.optString("message")?.takeIf { it.isNotEmpty() } ?: "未知"))
        }
    }
    private fun msg(s: String) { runOnUiThread { findViewById<TextView>(R.id.ciMsg).text = s; android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show() } }
    /**
     * Checks run from highest to lowest, so a streak of 15 gives the second label and a streak of
     * 6 falls to the default.
     */
    private fun treeOf(streak: Int) = when { streak>=30 -> "🍒 金果树"; streak>=15 -> "🍏 青果树"; streak>=7 -> "🌸 开花"; else -> "🌱 抽抽" }
}

/*
 * Lets the user set or change a payment password and shows whether one is already set. load
 * queries ImApi.paypassStatus with the stored token and updates the hint. doSet sends the new
 * password and the optional old one through ImApi.paypassSet, shows the outcome and then reloads
 * the status. All work runs in a main-dispatcher coroutine scope that onDestroy cancels, so
 * pending calls stop when the screen closes.
 */
package com.beldelin.tea.mobile

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MPaypassActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_paypass)
        findViewById<View>(R.id.ppBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.ppBtn).setOnClickListener { doSet() }
        scope.launch { runCatching { load() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun token(): String { return getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: "" }

    private suspend fun load() {
        val r = runCatching { ImApi.paypassStatus(token()) }.getOrNull()
        // A failed call or a missing data or set field counts as not set.
        val set = r?.optJSONObject("data")?.optBoolean("set", false) ?: false
        runOnUiThread { findViewById<TextView>(R.id.ppHint).text = if (set) "✅ 已设置支付密码（用于飞升台/补签等敏感操作保护）" else "未设置支付密码（用于飞升台/补签等敏感操作保护）" }
    }

    private fun doSet() {
        val np = findViewById<EditText>(R.id.ppNew).text.toString().trim()
        val op = findViewById<EditText>(R.id.ppOld).text.toString().trim()
        // Only the new password is required; inputs are trimmed, so all-space input counts as
        // empty.
        if (np.isEmpty()) { msg("❌ 请输入新支付密码"); return }
        scope.launch {
            findViewById<Button>(R.id.ppBtn).isEnabled = false; msg("保存中…")
            // An empty old password is sent as null. Any exception turns into a null result, which
            // shows the generic failure text.
            val r = runCatching { ImApi.paypassSet(token(), np, op.ifEmpty { null }) }.getOrNull()
            if (r?.optBoolean("success") == true) msg("✅ " + (r.optJSONObject("data")?.optString("message")?.ifEmpty { null } ?: "支付密码已保存"))
            else msg("❌ " + (r?.optString("error")?.ifEmpty { null } ?: "保存失败"))
            // The button is re-enabled only after the status reload finishes, which blocks
            // repeated taps during the save.
            load(); findViewById<Button>(R.id.ppBtn).isEnabled = true
        }
    }

    private fun msg(s: String) { runOnUiThread { findViewById<TextView>(R.id.ppMsg).text = s } }
}

/*
 * Settings screen for an automated assistant profile: it pulls the profile and its settings from
 * ImApi into fields and text boxes, lets the user change them locally, and sends them back only
 * when an action button is pressed. Toggle flags, time range, chosen communities and the exists
 * flag are shared by all handlers. Each network call runs on the IO dispatcher, and the result is
 * rendered back on the main thread. Settings save and script upload first call ensureProfile, so
 * that a profile is created when none is known yet.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.beldelin.tea.mobile.fix.R
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 智能管家设置页。
 *
 *  - 开关/设置: enabled autoCommentReply autoWelcome autoFollowBack
 *               时间段(09:00-18:00) 社区勾选(公共/好友/宗亲/城市)
 *  - 话术上传: avatarScripts（独立上传，不随设置保存）
 *  - 手动「学习」: avatarSave
 *  - 测试回复: avatarReply
 *  - 清除全部数据: avatarSweep
 */
class MAvatarActivity : AppCompatActivity() {
    /**
     * Runs on the main thread, so code after each withContext is free to touch views; onDestroy
     * cancels it, which stops pending requests from updating a dead activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    // 开关状态
    private var enabled = false
    private var autoCmt = false
    private var autoWelcome = false
    private var autoFollow = false
    private var timeStart = "09:00"
    private var timeEnd = "18:00"
    /**
     * A linked set keeps selection order for the JSON array in buildSettings and ignores repeated
     * keys coming from load.
     */
    private val communities = linkedSetOf<String>()
    /**
     * Whether the server has a profile: set by load and ensureProfile, cleared by sweep;
     * ensureProfile creates one only while this is false.
     */
    private var exists = false

    /**
     * Each pair is the key sent to the server and the chip label; list order is chip order.
     */
    private val commList = listOf(
        "public" to "🌍 公共社区", "friend" to "👥 好友世界",
        "clan" to "👨‍👩‍👧‍👦 宗亲社区", "city" to "🏙 城市空间",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mavatar)

        findViewById<View>(R.id.avBack).setOnClickListener { finish() }

        // 启用开关
        findViewById<Button>(R.id.avEnabled).setOnClickListener { enabled = !enabled; renderToggles() }
        // 设置开关
        findViewById<Button>(R.id.avAutoCmt).setOnClickListener { autoCmt = !autoCmt; renderToggles() }
        findViewById<Button>(R.id.avAutoWelcome).setOnClickListener { autoWelcome = !autoWelcome; renderToggles() }
        findViewById<Button>(R.id.avAutoFollow).setOnClickListener { autoFollow = !autoFollow; renderToggles() }
        // 时间段
        findViewById<Button>(R.id.avTimeStart).setOnClickListener { pickTime(true) }
        findViewById<Button>(R.id.avTimeEnd).setOnClickListener { pickTime(false) }
        // 社区勾选
        renderCommChips()

        findViewById<Button>(R.id.avUploadTalk).setOnClickListener { scope.launch { uploadTalkbook() } }
        findViewById<Button>(R.id.avLearn).setOnClickListener { scope.launch { learnNow() } }
        findViewById<Button>(R.id.avSave).setOnClickListener { scope.launch { save() } }
        findViewById<Button>(R.id.avReply).setOnClickListener { scope.launch { reply() } }
        findViewById<Button>(R.id.avSweep).setOnClickListener { confirmSweep() }
        // load already turns network failures into null, so this outer catch covers errors raised
        // while filling the views.
        scope.launch { runCatching { load() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun token(): String = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""
    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(10) gives 27.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Rebuilds every chip from scratch so colours follow the set; called after each chip click,
     * load and sweep.
     */
    private fun renderCommChips() {
        val row = findViewById<LinearLayout>(R.id.avCommunities)
        row.removeAllViews()
        commList.forEach { (k, label) ->
            val b = Button(this)
            b.text = label
            b.textSize = 12f
            b.isAllCaps = false
            b.setPadding(dp(10), dp(6), dp(10), dp(6))
            b.setOnClickListener {
                // add returns false when the key is already present, so a second click removes it.
                if (!communities.add(k)) communities.remove(k)
                renderCommChips()
            }
            b.setBackgroundResource(R.drawable.bg_input)
            b.setTextColor(if (communities.contains(k)) 0xFF4F7DF9.toInt() else 0xFF666666.toInt())
            // Zero width with weight 1 gives each of the four chips an equal share of the row.
            val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins(dp(3), 0, dp(3), 0)
            }
            row.addView(b, lp)
        }
    }

    private suspend fun load() {
        // Any network or parse failure yields null and is handled like a missing profile.
        val obj = runCatching { withContext(Dispatchers.IO) { ImApi.avatarStatus(token()) } }.getOrNull()
        val d = obj?.optJSONObject("data")
        runOnUiThread {
            if (d != null && d.optBoolean("exists", false)) {
                exists = true
                findViewById<EditText>(R.id.avName).setText(d.optString("name", ""))
                findViewById<EditText>(R.id.avPersona).setText(d.optString("persona", ""))
                findViewById<EditText>(R.id.avKnowledge).setText(
                    d.optString("knowledgeBase", d.optString("knowledge_base", "")))
                val s = d.optJSONObject("settings")
                enabled = s?.optBoolean("enabled", false) ?: false
                autoCmt = s?.optBoolean("autoCommentReply", false) ?: false
                autoWelcome = s?.optBoolean("autoWelcome", false) ?: false
                autoFollow = s?.optBoolean("autoFollowBack", false) ?: false
                // optString gives an empty string for a missing key; ifBlank turns that into null
                // so the default applies.
                timeStart = s?.optString("timeStart")?.ifBlank { null } ?: "09:00"
                timeEnd = s?.optString("timeEnd")?.ifBlank { null } ?: "18:00"
                communities.clear()
                // A missing array leaves communities empty rather than defaulting to public.
                val arr = s?.optJSONArray("communities") ?: org.json.JSONArray()
                for (i in 0 until arr.length()) communities.add(arr.optString(i))
                // The status text is only set, never cleared, here.
                if (d.optBoolean("hasTalkbook", false))
                    findViewById<TextView>(R.id.avTalkStat).text = "✅ 已上传话术"
            } else {
                // With no profile, public is preselected.
                communities.add("public")
            }
            renderToggles(); renderCommChips()
        }
    }

    private fun renderToggles() {
        findViewById<Button>(R.id.avEnabled).text = if (enabled) "✅ 已启用" else "○ 未启用"
        findViewById<Button>(R.id.avAutoCmt).text = "💬 评论自动回复：${if (autoCmt) "开" else "关"}"
        findViewById<Button>(R.id.avAutoWelcome).text = "👋 新粉丝欢迎：${if (autoWelcome) "开" else "关"}"
        findViewById<Button>(R.id.avAutoFollow).text = "↩️ 自动回关：${if (!autoFollow) "关" else "开"}"
        findViewById<Button>(R.id.avTimeStart).text = "开始 $timeStart"
        findViewById<Button>(R.id.avTimeEnd).text = "结束 $timeEnd"
    }

    private fun pickTime(isStart: Boolean) {
        val cur = if (isStart) timeStart else timeEnd
        // Unparsable parts fall back to 9 and 0, so "abc" opens the picker at 09:00.
        val parts = cur.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 9
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        TimePickerDialog(this, { _, hh, mm ->
            val t = String.format(Locale.US, "%02d:%02d", hh, mm)
            if (isStart) timeStart = t else timeEnd = t
            renderToggles()
        }, h, m, true).show()
    }

    /**
     * Uses the same keys that load reads, so saved settings read back unchanged.
     */
    private fun buildSettings(): JSONObject {
        val comm = org.json.JSONArray()
        communities.forEach { comm.put(it) }
        return JSONObject().apply {
            put("enabled", enabled)
            put("autoCommentReply", autoCmt)
            put("autoWelcome", autoWelcome)
            put("autoFollowBack", autoFollow)
            put("timeStart", timeStart)
            put("timeEnd", timeEnd)
            put("communities", comm)
        }
    }

    /** 未创建时先创建一条分身档案 */
    private suspend fun ensureProfile(): Boolean {
        val name = findViewById<EditText>(R.id.avName).text.toString().trim().ifBlank { "我的分身" }
        val persona = findViewById<EditText>(R.id.avPersona).text.toString().trim()
        val kb = findViewById<EditText>(R.id.avKnowledge).text.toString().trim()
        // Creates the profile with empty settings; exists becomes the success flag, so a failed
        // call leaves it false and the next action tries again.
        if (!exists) {
            val r = runCatching { withContext(Dispatchers.IO) { ImApi.avatarSave(token(), name, persona, kb, JSONObject()) } }.getOrNull()
            exists = r?.optBoolean("success", false) ?: false
        }
        return exists
    }

    /** 保存分身设置 */
    suspend fun save() {
        val name = findViewById<EditText>(R.id.avName).text.toString().trim().ifBlank { "我的分身" }
        val persona = findViewById<EditText>(R.id.avPersona).text.toString().trim()
        val kb = findViewById<EditText>(R.id.avKnowledge).text.toString().trim()
        // Its result is not checked; the settings request is sent whether or not creation
        // succeeded.
        ensureProfile()
        val r = runCatching { withContext(Dispatchers.IO) { ImApi.avatarSettingsSave(token(), name, persona, kb, buildSettings()) } }.getOrNull()
        // Failure text prefers the server's error string and falls back to a generic message when
        // it is empty or the call failed.
        val m = if (r?.optBoolean("success", false) == true) "✅ 分身设置已保存" else "❌ ${r?.optString("error")?.ifBlank { null } ?: "保存失败"}"
        toast(m)
    }

    /** 上传话术（avatarScripts，覆盖原有内容） */
    suspend fun uploadTalkbook() {
        val tb = findViewById<EditText>(R.id.avTalkbook).text.toString().trim()
        if (tb.isEmpty()) { toast("请先粘贴话术内容"); return }
        ensureProfile()
        // The "replace" mode passed here overwrites earlier scripts instead of appending.
        val r = runCatching { withContext(Dispatchers.IO) { ImApi.avatarScripts(token(), tb, "replace") } }.getOrNull()
        if (r?.optBoolean("success", false) == true) {
            findViewById<TextView>(R.id.avTalkStat).text =
                "✅ 话术已上传（${r.optJSONObject("data")?.optInt("chars", tb.length)} 字）"
        } else toast("❌ ${r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "上传失败"}")
    }

    /** 手动触发学习（avatarSave） */
    suspend fun learnNow() {
        val name = findViewById<EditText>(R.id.avName).text.toString().trim().ifBlank { "我的分身" }
        val persona = findViewById<EditText>(R.id.avPersona).text.toString().trim()
        val kb = findViewById<EditText>(R.id.avKnowledge).text.toString().trim()
        // Sent with empty settings every time, whether or not a profile exists.
        val r = runCatching { withContext(Dispatchers.IO) { ImApi.avatarSave(token(), name, persona, kb, JSONObject()) } }.getOrNull()
        toast(if (r?.optBoolean("success", false) == true) "✅ 分身已开始学习（帖子/评论）" else "❌ ${r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "学习失败"}")
    }

    /** 测试分身回复（avatarReply） */
    suspend fun reply() {
        val msg = findViewById<EditText>(R.id.avMsg).text.toString().trim()
        if (msg.isEmpty()) { toast("请输入测试内容"); return }
        // Placeholder stays in place if no reply arrives; only a toast reports that.
        findViewById<TextView>(R.id.avReplyOut).text = "分身思考中…"
        val r = runCatching { withContext(Dispatchers.IO) { ImApi.avatarReply(token(), msg) } }.getOrNull()
        val d = r?.optJSONObject("data")
        // Takes reply, falls back to text, then to empty, which counts as no reply.
        val s = d?.optString("reply")?.ifBlank { null } ?: d?.optString("text") ?: ""
        if (s.isNotBlank()) findViewById<TextView>(R.id.avReplyOut).text = s
        else toast("❌ ${r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "分身暂无回复"}")
    }

    private fun confirmSweep() {
        // The server call runs only after the positive button; local state is reset whatever the
        // result.
        AlertDialog.Builder(this).setMessage("确定清除智能管家全部数据（含话术）？")
            .setPositiveButton("清除") { _, _ ->
                scope.launch {
                    val r = runCatching { withContext(Dispatchers.IO) { ImApi.avatarSweep(token()) } }.getOrNull()
                    toast(if (r?.optBoolean("success", false) == true) "✅ 已清除" else "清除失败")
                    // Time range is kept; only the flags and the exists marker are reset.
                    exists = false; enabled = false; autoCmt = false; autoWelcome = false; autoFollow = false
                    findViewById<EditText>(R.id.avName).setText("")
                    findViewById<EditText>(R.id.avPersona).setText("")
                    findViewById<EditText>(R.id.avKnowledge).setText("")
                    findViewById<TextView>(R.id.avTalkStat).text = ""
                    // Unlike load, no community is reselected, so all chips show unselected.
                    communities.clear(); renderToggles(); renderCommChips()
                }
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Shown from the main-thread coroutines, so no thread switch is needed.
     */
    fun toast(m: String) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }
}

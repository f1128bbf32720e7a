/*
 * Drives a screen for backing up and recovering data around a single mnemonic phrase. onCreate
 * reads the "mode" extra, wires each button to a handler and starts load, which fills the status
 * line and, in backup mode, the list of cloud backups. Handlers run as coroutines on one
 * main-thread scope, call ImApi with the token from shared preferences, and report back through
 * msg or toast. doBackup needs a mnemonic already stored through LocalIdentity by genMnemonic, and
 * it calls load again when it finishes.
 */
package com.beldelin.tea.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 数据备份 / 找回
 *  - 顶部状态卡（有无备份 · 上次备份 · 备份清单）
 *  - 立即备份（本地增量备份 + 云端备份记录）
 *  - 生成助记词 / 复制
 *  - 助记词找回（仅 mode=storage 显示：输入助记词恢复）
 */
class MStorageActivity : AppCompatActivity() {

    /**
     * Jobs launched here start on the main dispatcher, so the code between suspension points runs
     * on the UI thread; every button handler shares this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Only the exact values "storage" and "backup" change the layout; any other value gets the
     * backup title, and both the restore block and the backup list stay hidden.
     */
    private var mode = "backup"   // "backup" | "storage"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage)
        // A missing extra falls back to "backup", so the restore block is shown only when a caller
        // passes "storage".
        mode = intent.getStringExtra("mode") ?: "backup"

        findViewById<View>(R.id.stBack).setOnClickListener { finish() }
        findTextView(R.id.stTitle).setText(if (mode == "storage") "🗂 备份与找回" else "📦 数据备份")

        findViewById<Button>(R.id.stBackupBtn).setOnClickListener { doBackup() }
        findViewById<Button>(R.id.stMnemonicBtn).setOnClickListener { genMnemonic() }
        findViewById<Button>(R.id.stCopyBtn).setOnClickListener { copyMnemonic() }
        findViewById<Button>(R.id.stRestoreBtn).setOnClickListener { doRestore() }
        findViewById<Button>(R.id.stResetBtn).setOnClickListener { resetMnemonic() }

        // 助记词找回仅在 storage 模式显示
        findViewById<View>(R.id.stRestoreBlock).visibility = if (mode == "storage") View.VISIBLE else View.GONE

        // Any exception thrown by load at startup is swallowed, leaving the layout's default texts
        // in place.
        scope.launch { runCatching { load() } }
    }

    override fun onDestroy() {
        // Cancels the jobs started on scope before the activity is torn down, so they do not go on
        // to touch its views.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Gives an empty string when the preference is absent; every ImApi call in this class sends
     * this value.
     */
    private fun token(): String = getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
        .getString("***", "") ?: ""

    private fun findTextView(id: Int) = findViewById<android.widget.TextView>(id)

    /**
     * A numeric string is read as epoch milliseconds and formatted to the minute in the default
     * locale; anything that fails toLong, such as "abc" or "", is returned unchanged.
     */
    private fun fmtTs(s: String): String =
        runCatching {
            val ms = s.toLong()
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
                .format(java.util.Date(ms))
        }.getOrDefault(s)

    /**
     * The status call and the backups call are made one after the other and fail independently; a
     * failed call yields null, which shows "no backup" or an empty list instead of an error.
     */
    private suspend fun load() {
        // storage-status
        val st = runCatching { ImApi.storageStatus(token()) }.getOrNull()?.optJSONObject("data")
        // 云备份记录
        val bk = runCatching { ImApi.storageBackups(token()) }.getOrNull()?.optJSONObject("data")
        val backups = bk?.optJSONArray("backups")

        // A last-backup time is shown only when hasBackup is true; otherwise lastRaw is ignored.
        val hasBackup = st?.optBoolean("hasBackup", false) ?: false
        val lastRaw = st?.optString("lastBackup", "") ?: ""
        val last = if (hasBackup) "🟢 有备份 · ${fmtTs(lastRaw)}" else "⚪ 暂无备份"

        runOnUiThread {
            findViewById<android.widget.TextView>(R.id.stStatus).text = last
            val listView = findViewById<android.widget.TextView>(R.id.stBackupList)
            // The backup list is built only in backup mode; in any other mode it is hidden.
            if (mode == "backup") {
                val sb = StringBuilder()
                if (backups != null) for (i in 0 until backups.length()) {
                    val o = backups.optJSONObject(i)
                    // Each entry uses "title", falls back to "name", and falls back again to a
                    // fixed label when both are missing.
                    sb.append("· ").append(o.optString("title", o.optString("name", "备份"))).append("  ")
                    sb.append(fmtTs(o.optString("createdAt", ""))).append("\n")
                }
                // trimEnd drops the final newline; with no entries the placeholder text is shown
                // instead.
                listView.text = if (sb.isEmpty()) "暂无备份记录" else sb.toString().trimEnd()
            } else listView.visibility = View.GONE
        }
    }

    /** 立即备份：本地增量备份 + 云端备份记录 */
    private fun doBackup() {
        scope.launch {
            // 增量备份：用已生成助记词的 seed 交给 TeaBackup
            val prefs = getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
            // Stops before any upload or network call when no mnemonic is stored, asking the user
            // to generate one first.
            val mn = LocalIdentity.loadMnemonic(this@MStorageActivity)
            if (mn.isBlank()) { msg("⚠️ 尚未生成助记词，请先点击「生成助记词」"); return@launch }
            // The seed is derived from the stored mnemonic with an empty second argument and is
            // passed to TeaBackup.
            val seed = Bip39.mnemonicToSeed(mn, "")
            msg("备份中…")
            // The returned count chooses the message header: above zero it reports that many new
            // files, otherwise it reports that nothing new was found.
            val uploaded = TeaBackup.backupIncremental(this@MStorageActivity, seed)   // 增量（仅新文件）
            val recOk = runCatching { ImApi.storageBackup(token()) }.getOrNull()
            // The cloud record counts as done only when the response has success set to true; a
            // thrown call or missing field counts as failure.
            val ok = recOk?.optBoolean("success", false) ?: false
            val head = if (uploaded > 0) "✅ 本地新增备份 ${uploaded} 个文件" else "✅ 无新文件（已全部备份）"
            if (ok) msg("$head · 云端备份完成")
            else msg(head + (recOk?.optString("error")?.let { " · 云端备份失败：$it" } ?: ""))
            // Refreshes the status card and the list so they reflect the new backup.
            load()
        }
    }

    /** 生成助记词（唯一一套；已存在则提示不可重新生成）—— 立即弹窗提示保存 + 可复制 */
    private fun genMnemonic() {
        scope.launch {
            msg("生成中…")
            val res = runCatching { ImApi.storageMnemonic(token()) }.getOrNull()
            // A thrown call and a response without success are both reported, using the server's
            // error text when it is non-empty.
            if (res == null || !res.optBoolean("success", false)) {
                msg("❌ " + (res?.optString("error")?.takeIf { it.isNotEmpty() } ?: "生成失败")); return@launch
            }
            val data = res.optJSONObject("data")
            // When the server says a mnemonic already exists, no phrase is shown or saved; a
            // dialog explains that it cannot be generated again.
            if (data?.optBoolean("already", false) == true) {
                showAlreadyMnemonic()
                return@launch
            }
            val mn = data?.optString("mnemonic", "") ?: ""
            if (mn.isBlank()) { msg("⚠️ 服务未返回助记词"); return@launch }
            // 本地加密持久（备份时派生 seed 用）；旧版明文副本移除
            getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit().remove("local_mnemonic").apply()
            LocalIdentity.save(this@MStorageActivity, null, mn)
            // The phrase is placed in this TextView because copyMnemonic reads it back from here.
            findViewById<android.widget.TextView>(R.id.stMnemonic).text = mn
            findViewById<android.widget.TextView>(R.id.stMnemonic).visibility = View.VISIBLE
            findViewById<Button>(R.id.stCopyBtn).visibility = View.VISIBLE   // 便于复制保存
            msg("⚠️ 请立即抄好助记词（仅显示一次，关闭后不再显示）")
            showSaveWarning(mn)
        }
    }

    /** 助记词已存在 → 提示不可重新生成 */
    private fun showAlreadyMnemonic() {
        AlertDialog.Builder(this)
            .setTitle("⚠️ 助记词已存在")
            .setMessage("每位用户只能有一套助记词，首次生成后不可重新生成。\n\n若遗忘助记词，后续可通过「人脸生物验证 + 两名3个月以上好友协助」找回。")
            .setPositiveButton("知道了", null)
            .show()
    }

    /** 助记词生成后立即弹窗：提示保存 + 一键复制 */
    private fun showSaveWarning(mn: String) {
        val msgStr = "🔴 请立即抄写并妥善保存以下助记词！\n\n" + mn + "\n\n" +
            "⚠️ 助记词仅显示这一次，关闭后不再显示，也不会再次生成。\n" +
            "丢失助记词将无法找回备份数据。\n\n" +
            "(后续可持本人人脸 + 两名3个月以上好友协助找回)"
        // The dialog is not cancelable, so the user has to pick a button; only the positive button
        // copies the phrase to the clipboard.
        AlertDialog.Builder(this)
            .setTitle("⚠️⚠️ 务必保存助记词 ⚠️⚠️")
            .setMessage(msgStr)
            .setPositiveButton("我已抄好并保存") { _, _ ->
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("助记词", mn))
                toast("已复制助记词，请粘贴到安全处保存")
            }
            .setNegativeButton("暂不保存", null)
            .setCancelable(false)
            .show()
    }

    private fun copyMnemonic() {
        // The text exists only after genMnemonic has filled it in this activity instance, so the
        // copy step otherwise reports that there is no mnemonic.
        val t = findViewById<android.widget.TextView>(R.id.stMnemonic).text?.toString().orEmpty()
        if (t.isEmpty()) { msg("暂无助记词"); return }
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("助记词", t))
        toast("✅ 助记词已复制")
    }

    /** 助记词找回（storage 模式）：输入助记词 → 服务端恢复钱包 */
    private fun doRestore() {
        // The input is trimmed first, so an entry made only of whitespace is rejected before any
        // request.
        val mn = findViewById<android.widget.EditText>(R.id.stRestoreInput).text.toString().trim()
        if (mn.isEmpty()) { msg("❌ 请输入助记词"); return }
        scope.launch {
            msg("恢复中…")
            val ok = runCatching { ImApi.storageRestore(token(), mn) }.getOrNull()
            if (ok != null && ok.optBoolean("success", false)) {
                val d = ok.optJSONObject("data")
                val wallet = d?.optJSONObject("wallet")
                if (wallet != null) {
                    // Missing wallet fields show as 0; without a wallet object the server's
                    // message is shown, or a default "mnemonic correct" text.
                    val a = wallet.optLong("chapiao", 0); val b = wallet.optLong("gongfen", 0)
                    msg("✅ 备份已恢复：茶票 $a · 工分 $b")
                } else msg("✅ " + (ok.optJSONObject("data")?.optString("message")?.takeIf { it.isNotEmpty() } ?: "助记词正确"))
            } else msg("❌ " + (ok?.optString("error")?.takeIf { it.isNotEmpty() } ?: "恢复失败"))
        }
    }

    /** 重置助记词：服务端作废旧助记词，之后可重新生成 */
    private fun resetMnemonic() {
        scope.launch {
            val res = runCatching { ImApi.storageMnemonicReset(token()) }.getOrNull()
            // Success is shown only when the response has success set to true; otherwise the
            // server's non-empty error or a default failure text is shown.
            if (res != null && res.optBoolean("success", false)) msg("✅ 助记词已重置，可重新生成")
            else msg("❌ " + (res?.optString("error")?.takeIf { it.isNotEmpty() } ?: "重置失败"))
        }
    }

    /**
     * Posts to the UI thread so the same status line can be updated from any handler.
     */
    private fun msg(s: String) {
        runOnUiThread { findViewById<android.widget.TextView>(R.id.stMsg).text = s }
    }

    /**
     * Like msg, it posts through runOnUiThread, but it shows a short transient toast instead of
     * updating the status line.
     */
    private fun toast(m: String) { runOnUiThread { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() } }
}

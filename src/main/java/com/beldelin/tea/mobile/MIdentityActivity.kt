/*
 * Drives the identity-key screen. It reads the key status from the backend, creates a key from a
 * mnemonic the backend generates, and verifies identity by signing a backend challenge with the
 * escrowed key unlocked by a typed mnemonic. Both flows run on a Main-dispatcher scope that is
 * cancelled in onDestroy. Both can end in rebuildIdentity, which binds the public key, escrows the
 * encrypted private key and saves both locally. The hasKey and bound flags are written only by
 * loadStatus and rebuildIdentity, and they decide what the verify button does. busy locks the two
 * action buttons while a flow runs, and msg reports each step in one text view.
 */
package com.beldelin.tea.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** 身份密钥 · 管理。 */
class MIdentityActivity : AppCompatActivity() {
    /**
     * These mirror the server's identity state. They are false until loadStatus or a successful
     * rebuildIdentity sets them.
     */
    private var bound = false
    private var hasKey = false
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity)
        findViewById<View>(R.id.idBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.idCopyBtn).setOnClickListener { copyMnemonic() }
        findViewById<Button>(R.id.idVerifyBtn).setOnClickListener {
            // While no key exists, the verify button starts creation instead, so it matches the
            // label loadStatus gives it.
            if (hasKey) verifyFlow() else createFlow()
        }
        findViewById<Button>(R.id.idCreateBtn).setOnClickListener { createFlow() }
        // runCatching drops any exception thrown here, so a failed first load leaves both flags
        // false.
        scope.launch { runCatching { loadStatus() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun token(): String =
        getSharedPreferences("beldelin_tea_pref", 0).getString("***", "") ?: ""

    private suspend fun loadStatus() {
        // A failed call or a missing "data" object shows the failure text and returns before the
        // flags or labels change. msg returns Unit, so it can be used as the return value.
        val obj = runCatching { ImApi.identityInfo(token()) }.getOrNull()?.optJSONObject("data")
            ?: return msg("加载状态失败")
        hasKey = obj.optBoolean("hasKey", false)
        bound = obj.optBoolean("bound", false)
        runOnUiThread {
            // Only the hasKey/bound pairs true/true and true/false have their own text. Bound
            // without hasKey falls through to the "not created" label.
            findViewById<TextView>(R.id.idStatus).text = when {
                hasKey && bound -> "🟢 已创建身份密钥（已绑定公钥 + 私钥托管）"
                hasKey -> "🟡 已托管私钥，但未绑定公钥"
                else -> "⚪ 未创建身份密钥"
            }
            findViewById<Button>(R.id.idVerifyBtn).text =
                if (hasKey) "🔐 验证身份" else "🚀 创建身份密钥"
        }
    }

    /** 后端生成助记词 → 本地建身份 → 绑定公钥 → 托管加密私钥。 */
    private fun createFlow() = scope.launch {
        try {
            busy(true); msg("生成助记词…")
            val status = runCatching { ImApi.storageMnemonic(token()) }.getOrNull()
            val data = status?.optJSONObject("data")
            // The "already" flag is checked before "success". An existing mnemonic just refreshes
            // the status and never reaches key creation.
            if (status != null && data != null && data.optBoolean("already", false)) {
                msg("✅ 身份助记词已存在（每位用户一套，不可重新生成）")
                Toast.makeText(this@MIdentityActivity,
                    "助记词已存在，请直接验证身份（遗忘可用人脸+好友协助找回）",
                    Toast.LENGTH_LONG).show()
                loadStatus(); return@launch
            }
            val mn = data?.optString("mnemonic", "")
            if (status == null || !status.optBoolean("success", false) || mn.isNullOrBlank()) {
                // An empty or absent error string is reported as "未知".
                val err = status?.optString("error")?.takeIf { it.isNotEmpty() } ?: "未知"
                msg("❌ 助记词生成失败：$err"); return@launch
            }
            msg("生成 ECDSA 密钥并绑定…")
            // rebuildIdentity throws if binding or escrow fails, and the catch below reports it.
            // The mnemonic is therefore shown only after both have succeeded.
            rebuildIdentity(mn)
            msg("✅ 身份密钥已创建！助记词（仅显示一次，请立即抄录）：\n\n$mn")
            showMnemonic(mn)
            loadStatus()
        } catch (e: Exception) { msg("❌ " + (e.message ?: "创建失败")) }
        finally { busy(false) }
    }

    /**
     * 用助记词重建身份密钥并重新绑定 + 托管（助记词是新身份的唯一信任根）。
     */
    private suspend fun rebuildIdentity(mn: String) {
        val id = IdentityCrypto.create(mn)
        // A failed or unsuccessful challenge request does not stop the bind. The challenge and the
        // signature are then both sent as empty strings.
        val ch = runCatching { ImApi.identityChallenge(token()) }.getOrNull()
        val challenge = if (ch != null && ch.optBoolean("success", false))
            ch.optJSONObject("data")?.optString("challenge", "") ?: "" else ""
        val sig = if (challenge.isNotEmpty())
            IdentityCrypto.signPkcs8(id.pkcs8, challenge) else ""
        val bind = runCatching { ImApi.identityBind(token(), id.pubPem, challenge, sig) }.getOrNull()
        if (bind == null || !bind.optBoolean("success", false))
            throw Exception(bind?.optString("error")?.takeIf { it.isNotEmpty() } ?: "绑定失败")
        val put = runCatching { ImApi.identityKeyPut(token(), id.encKey) }.getOrNull()
        if (put == null || !put.optBoolean("success", false))
            throw Exception(put?.optString("error")?.takeIf { it.isNotEmpty() } ?: "托管失败")
        // The flags are set only after bind and escrow have both succeeded, and before anything is
        // saved locally.
        hasKey = true; bound = true
        // 在本地加密保存助记词；旧版明文副本移除
        getSharedPreferences("beldelin_tea_pref", 0).edit().remove("local_mnemonic").apply()
        LocalIdentity.save(this, id.pkcs8, mn)
    }

    /** 输入助记词 → 请求后端挑战 → 本地签名 → 后端验签。 */
    private fun verifyFlow() = scope.launch {
        // Empty input returns before the try block, so busy is never toggled and the buttons stay
        // enabled.
        val mnemonic = findViewById<EditText>(R.id.idMnemonic).text.toString().trim()
        if (mnemonic.isEmpty()) return@launch msg("❌ 请输入助记词")
        try {
            busy(true); msg("验证中…")
            val key = runCatching { ImApi.identityKeyGet(token()) }.getOrNull()
            val encKey = key?.optJSONObject("data")?.optString("encKey", "")
            if (encKey.isNullOrBlank()) throw Exception("未找到托管私钥，请先创建身份密钥")
            val ch = runCatching { ImApi.identityChallenge(token()) }.getOrNull()
            var challenge = ch?.optJSONObject("data")?.optString("challenge", "") ?: ""
            if (challenge.isEmpty()) throw Exception("获取挑战失败")

            // 若签名失败 = 托管密钥与该助记词不同源 → 仅当它是本机保存的助记词时，用它重建身份并重新托管。
            val signRes = runCatching {
                IdentityCrypto.signWithMnemonic(encKey, mnemonic, challenge)
            }
            // If signing fails and the typed mnemonic differs from the one saved on this device,
            // the flow stops. If it matches, the identity is rebuilt, which replaces the server's
            // key. The escrowed key and a fresh challenge are then fetched again, and challenge is
            // reassigned so that verify sends the value that was actually signed.
            val signature = if (signRes.isSuccess) signRes.getOrThrow()
            else if (mnemonic != LocalIdentity.loadMnemonic(this@MIdentityActivity)) throw Exception("助记词与旧身份密钥不匹配")
            else {
                msg("⏳ 助记词与旧身份密钥不匹配，正在用此助记词重建身份…")
                try { rebuildIdentity(mnemonic) }
                catch (e: Exception) { throw Exception("重建身份失败：" + (e.message ?: e.toString())) }
                val k2 = runCatching { ImApi.identityKeyGet(token()) }.getOrNull()
                val ek = k2?.optJSONObject("data")?.optString("encKey", "") ?: ""
                val c2 = runCatching { ImApi.identityChallenge(token()) }.getOrNull()
                val ch2 = c2?.optJSONObject("data")?.optString("challenge", "") ?: ""
                if (ek.isBlank() || ch2.isBlank()) throw Exception("重建后获取密钥/挑战失败")
                challenge = ch2
                IdentityCrypto.signWithMnemonic(ek, mnemonic, ch2)
            }

            val verify = runCatching { ImApi.identityVerify(token(), challenge, signature) }.getOrNull()
            if (verify != null && verify.optBoolean("success", false)) {
                // 验证成功 → 把私钥落到本地存储（无本地私钥时用托管私钥解密）
                val saved = runCatching {
                    // The local store is tried first. If it yields nothing, encKey, the key
                    // fetched at the start of this flow, is decrypted with the mnemonic, and a
                    // decryption failure leaves pkcs8 null.
                    var pkcs8 = LocalIdentity.ensurePkcs8(this@MIdentityActivity, token())
                    if (pkcs8 == null) { try { pkcs8 = IdentityCrypto.decryptPkcs8(encKey, mnemonic) } catch (_: Throwable) {} }
                    // save runs even when pkcs8 is null. saved is true only when a key was found,
                    // and any throw inside this block turns it into false.
                    LocalIdentity.save(this@MIdentityActivity, pkcs8, mnemonic)
                    pkcs8 != null
                }.getOrDefault(false)
                msg(if (saved) "✅ 身份验证通过（私钥签名有效，已生成并本地保存私钥）"
                    else "✅ 身份验证通过（私钥签名有效），但本地保存私钥失败")
            } else msg("❌ " + (verify?.optString("error")?.takeIf { it.isNotEmpty() } ?: "验证失败"))
        } catch (e: Exception) { msg("❌ " + (e.message ?: "网络错误")) }
        finally { busy(false) }
    }

    private fun showMnemonic(mn: String) {
        // The mnemonic and the copy button become visible only here, after a successful creation.
        findViewById<TextView>(R.id.idMnemonicOut).apply { text = mn; visibility = View.VISIBLE }
        findViewById<Button>(R.id.idCopyBtn).visibility = View.VISIBLE
    }

    private fun copyMnemonic() {
        // Copying reads the displayed text, so before any creation there is nothing to copy and
        // only a message appears.
        val mn = findViewById<TextView>(R.id.idMnemonicOut).text?.toString() ?: ""
        if (mn.isEmpty()) return msg("暂无助记词")
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("助记词", mn))
        msg("✅ 助记词已复制")
    }

    /**
     * This runs on the UI thread because the flows can call it from the coroutine.
     */
    private fun busy(b: Boolean) = runOnUiThread {
        findViewById<Button>(R.id.idVerifyBtn).isEnabled = !b
        findViewById<Button>(R.id.idCreateBtn).isEnabled = !b
    }

    /**
     * Each call replaces the previous text, so only the latest status stays visible.
     */
    private fun msg(s: String) = runOnUiThread { findViewById<TextView>(R.id.idMsg).text = s }
}

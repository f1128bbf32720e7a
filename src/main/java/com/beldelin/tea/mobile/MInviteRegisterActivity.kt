/*
 * A phone-registration screen that binds the referral code passed as the "ref" intent extra. On
 * create it looks up the inviter to fill its labels. sendCode asks for an SMS code and runs a
 * resend countdown. register validates the form, sends the phone, password, SMS code and refCode,
 * and saves the returned token and user id in shared preferences. It then calls goDownload, which
 * checks the version, opens any APK link and closes the screen. Coroutines run on one main-thread
 * scope, with network calls moved to IO.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 邀请注册页 — 通过 ref 邀请码绑定推荐关系
 *
 * 特点: 注册后锁定推荐关系 + 推荐人+5工分
 */
class MInviteRegisterActivity : AppCompatActivity() {

    /**
     * onDestroy cancels this scope, so pending requests and countdowns stop updating views once
     * the activity is gone.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    internal var refCode: String = ""
    private var inviterName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_register)

        // A missing extra leaves refCode empty, and it is still sent as is to inviteInfo and
        // registerByPhone.
        refCode = intent.getStringExtra("ref") ?: ""

        findViewById<View>(R.id.irBack).setOnClickListener { finish() }

        findViewById<Button>(R.id.irSendCode).setOnClickListener { sendCode() }
        findViewById<Button>(R.id.irRegister).setOnClickListener { register() }

        findViewById<TextView>(R.id.irCode).text = "邀请码：$refCode"

        // 查询推荐人
        scope.launch { runCatching { loadInviter() } }
    }

    private suspend fun loadInviter() {
        // Any exception from inviteInfo becomes null, so a failed lookup only shows the generic
        // title.
        val r = runCatching {
            withContext(Dispatchers.IO) { ImApi.inviteInfo(refCode) }
        }.getOrNull()
        val data = r?.optJSONObject("data")
        val inviter = data?.optJSONObject("inviter")
        // This stays empty when the response, its data or the inviter object is absent, which
        // selects the "邀请注册" label.
        inviterName = inviter?.optString("username") ?: ""
        runOnUiThread {
            findViewById<TextView>(R.id.irInviter).text =
                if (inviterName.isNotBlank()) "👤 推荐人：$inviterName" else "邀请注册"
            findViewById<TextView>(R.id.irTip).text =
                "✅ 注册后锁定推荐关系（仅可绑定一次）；推荐人工分账户 +5 工分。"
        }
    }

    private fun sendCode() {
        val phone = findViewById<EditText>(R.id.irPhone).text.toString().trim()
        // Only length is checked: a trimmed input shorter than 6 characters is rejected.
        if (phone.length < 6) { toast("请输入手机号"); return }
        scope.launch {
            // Starting at 60, the button shows 重发(60) down to 重发(1), then resets its label at 0,
            // so it is re-enabled after about 61 seconds.
            var count = 60
            // The button stays disabled through the whole countdown, even when sending fails,
            // which blocks repeated SMS requests.
            findViewById<Button>(R.id.irSendCode).isEnabled = false
            val r = runCatching { withContext(Dispatchers.IO) { ImApi.smsSend(phone) } }.getOrNull()
            toast(if (r?.optBoolean("success", false) == true) "📨 验证码已发送" else "发送失败：" + (r?.optString("error") ?: ""))
            // The countdown starts only after the send request has returned and the toast is
            // shown.
            scope.launch {
                while (count >= 0) {
                    findViewById<Button>(R.id.irSendCode).text = if (count > 0) "重发($count)" else "获取验证码"
                    delay(1000); count--
                }
                findViewById<Button>(R.id.irSendCode).isEnabled = true
            }
        }
    }

    private fun register() {
        val phone = findViewById<EditText>(R.id.irPhone).text.toString().trim()
        val code = findViewById<EditText>(R.id.irCode2).text.toString().trim()
        val pwd = findViewById<EditText>(R.id.irPwd).text.toString().trim()
        if (phone.length < 6 || code.isEmpty()) { toast("请填写手机号和验证码"); return }
        if (pwd.length < 6) { toast("密码至少 6 位"); return }

        scope.launch {
            findViewById<Button>(R.id.irRegister).isEnabled = false
            toast("注册中…")
            val r = runCatching {
                withContext(Dispatchers.IO) { ImApi.registerByPhone(phone, pwd, code, refCode) }
            }.getOrNull()
            // A non-blank accessToken is preferred, otherwise "token" is used; token is null only
            // when the request failed entirely.
            val token = r?.optString("accessToken")?.ifBlank { null }
                ?: r?.optString("token")
            // 成功标志或非空 token 任一即视为注册成功
            if (token == null || (r?.optBoolean("success", false) != true && token.isBlank())) {
                // The message falls back to "未知" when there is no response or its error field is
                // empty.
                toast("注册失败：" + (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "未知"))
                findViewById<Button>(R.id.irRegister).isEnabled = true
                return@launch
            }

            // The phone number is used only when the response has no "user" object.
            val userId = r?.optJSONObject("user")?.optString("username") ?: phone
            getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
                .edit().putString("***", token).putString("auth_user", userId).apply()

            toast("✅ 注册成功，推荐关系已锁定")

            // goDownload always finishes the activity, so a successful registration ends this
            // screen.
            goDownload()
        }
    }

    // 查版本去下载
    private fun goDownload() {
        scope.launch {
            val vr = runCatching { withContext(Dispatchers.IO) { ImApi.versionCheck() } }.getOrNull()
            val data = vr?.optJSONObject("data")
            val apkUrl = data?.optString("apkUrl") ?: ""
            val latest = data?.optString("latestVersion")
            runOnUiThread {
                if (apkUrl.isNotBlank()) {
                    // A relative apkUrl gets a fixed host prefix, while anything starting with
                    // "http", https included, is used unchanged.
                    val url = if (apkUrl.startsWith("http")) apkUrl else "https://app.example$apkUrl"
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                        .onFailure { toast("无法打开下载链接") }
                } else toast("✅ 注册成功（已是最新版本）")
                // The screen closes in both branches, even when the link could not be opened.
                finish()
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Toasts go through runOnUiThread, so callers may call this from any thread.
     */
    private fun toast(m: String) {
        runOnUiThread { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }
    }
}

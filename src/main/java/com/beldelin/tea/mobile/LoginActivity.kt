/*
 * Handles sign-in: a plain launch forwards to AppLoginActivity and closes, and that subclass runs
 * the login flows below. Account login sends the typed credentials through Api on the IO
 * dispatcher. QQ login uses the Tencent SDK when QQ is installed; its result returns through
 * onActivityResult to onComplete. Otherwise it opens a browser authorization page and polls the
 * result by state. Each successful path calls saveLogin and then goHome, but a new QQ account
 * first sees a phone-binding dialog.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputEditText
import com.beldelin.tea.mobile.farm.AppLoginActivity
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 登录页：打开后直接转到 AppLoginActivity；
 * 账号密码登录与 QQ 登录（SDK 授权 / 网页授权）逻辑保留在此。
 */
open class LoginActivity : AppCompatActivity(), IUiListener {

    /**
     * These lateinit fields are read by the login methods, so they must be assigned before any
     * click or callback runs, or access throws.
     */
    internal lateinit var etAccount: TextInputEditText
    internal lateinit var etPassword: TextInputEditText
    internal lateinit var btnAccount: AppCompatButton
    internal lateinit var btnQq: AppCompatButton
    internal lateinit var tencent: Tencent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppLoginActivity is this screen bound to its layout; it runs the login flows below.
        if (this is AppLoginActivity) return
        // Every other launch hands off to AppLoginActivity and closes this screen.
        AppLoginActivity.start(this)
        finish()
    }

    /**
     * The View argument is unused; each handler only forwards to its flow.
     */
    internal fun onAccountButtonClick(v: View) = doAccountLogin()
    internal fun onQqButtonClick(v: View) = doQqLogin()

    // ---------------- 账号密码登录 ----------------
    private fun doAccountLogin() {
        // The account is trimmed but the password is not, so spaces around a password are sent as
        // typed; null text becomes empty.
        val account = etAccount.text?.toString()?.trim().orEmpty()
        val password = etPassword.text?.toString().orEmpty()
        if (account.isEmpty() || password.isEmpty()) { toast("请输入账号和密码"); return }
        // The button is disabled so a second request can't start while one is running; finally
        // re-enables it after success, failure or an exception.
        btnAccount.isEnabled = false
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val r = withContext(Dispatchers.IO) { Api.accountLogin(account, password) }
                // accessToken is preferred and token is the fallback, e.g. {"token":"abc"} yields
                // "abc".
                val token = r.optString("accessToken").ifBlank { r.optString("token") }
                if (token.isNotBlank()) {
                    // The typed account is used only when the user object is absent; a user object
                    // without username gives an empty string.
                    val u = r.optJSONObject("user")?.optString("username") ?: account
                    saveLogin(token, u)
                    toast("登录成功")
                    goHome()
                } else {
                    toast("登录失败：${r.optString("error").ifBlank { "未知" }}")
                }
            } catch (e: Exception) {
                toast("网络错误：${e.message ?: ""}")
            } finally {
                btnAccount.isEnabled = true
            }
        }
    }

    // ---------------- QQ 登录（腾讯 SDK OAuth）----------------
    private fun doQqLogin() {
        // 已安装 QQ 走原生授权；否则走网页授权兜底
        if (qqInstalled()) {
            // The result arrives through onActivityResult, which passes it to this activity as the
            // listener.
            tencent.login(this, "snsapi_userinfo", this)
        } else {
            qqWebLogin()
        }
    }

    /**
     * If the SDK check returns false, that false is kept and the package lookup is skipped; only
     * an exception from the SDK reaches the lookup, whose failure gives false.
     */
    private fun qqInstalled(): Boolean {
        return runCatching { tencent.isQQInstalled(this) }.getOrNull()
            ?: runCatching { packageManager.getPackageInfo("com.tencent.mobileqq", 0); true }.getOrDefault(false)
    }

    private fun qqWebLogin() {
        toast("正在打开QQ授权…")
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val r = withContext(Dispatchers.IO) { ImApi.qqAuthorizeMobile() }
                // Fields may be wrapped in data or sit at the top level; both shapes are accepted.
                val data = r.optJSONObject("data") ?: r
                val authUrl = data.optString("authUrl"); val state = data.optString("state")
                if (authUrl.isNotBlank() && state.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    // Polling starts before the browser opens, so it still runs if startActivity
                    // fails.
                    beginWebPoll(state)
                    runCatching { startActivity(intent) }.onFailure { toast("无法打开浏览器") }
                } else { toast("获取QQ授权链接失败") }
            } catch (e: Exception) { toast("网页授权启动失败：${e.message ?: ""}") }
        }
    }

    // 轮询网页授权结果：每 2 秒一次，最多 100 次，拿到 token 即登录
    private fun beginWebPoll(state: String) {
        // At most 100 attempts with a 2000 ms delay before each, about 200 seconds in total.
        var n = 0
        CoroutineScope(Dispatchers.Main).launch {
            while (n < 100) {
                n++
                delay(2000)
                // Polling stops once the activity is finishing or destroyed, so no login or
                // navigation happens after the screen is gone.
                if (isFinishing || isDestroyed) return@launch
                try {
                    val r = withContext(Dispatchers.IO) { ImApi.qqDesktopResult(state) }
                    val data = r.optJSONObject("data")
                    // Login needs data.success true and data.data a JSONObject; the token comes
                    // from the inner object, falls back to the top-level token, and the nickname
                    // defaults to "QQ用户".
                    if (data?.optBoolean("success", false) == true) { val raw = data.opt("data"); if (raw is JSONObject) { val t = raw.optString("token").ifBlank { r.optString("token") }; if (t.isNotBlank()) { saveLogin(t, raw.optString("nickname").ifBlank { "QQ用户" }); toast("QQ登录成功"); goHome(); return@launch } } }
                } catch (e: Exception) { /* 静默 */ }
            }
        }
    }

    // ---------------- IUiListener（QQSDK 回调）----------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The SDK then calls onComplete, onError or onCancel on this listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, this)
    }

    override fun onComplete(values: Any?) {
        // A result that is not a JSONObject is treated as incomplete.
        val obj = values as? JSONObject
        val openId = obj?.optString("openid")
        val token = obj?.optString("access_token")
        if (openId.isNullOrBlank() || token.isNullOrBlank()) {
            toast("QQ授权返回不完整"); return
        }
        btnQq.isEnabled = false
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val r = withContext(Dispatchers.IO) { Api.qqNativeLogin(openId, token) }
                val d = r.optJSONObject("data") ?: r
                val appToken = d.optString("token").ifBlank { r.optString("token") }
                // Both the success flag and a non-blank token are required.
                if (r.optBoolean("success", false) && appToken.isNotBlank()) {
                    saveLogin(appToken, d.optString("nickname").ifBlank { "QQ用户" })
                    // For a new account the login is already saved, and the dialog decides when to
                    // go home.
                    if (d.optBoolean("isNew", false)) {
                        bindPhoneDialog(openId, d.optString("nickname").ifBlank { "QQ用户" })
                    } else { toast("QQ登录成功"); goHome() }
                } else {
                    // The default "未知" applies only when the error key is absent.
                    toast("QQ登录失败：${r.optString("error", "未知")}")
                }
            } catch (e: Exception) {
                toast("QQ登录网络错误：${e.message ?: ""}")
            } finally {
                btnQq.isEnabled = true
            }
        }
    }
    override fun onError(e: UiError?) { toast("QQ登录失败：${e?.errorMessage ?: "未知"}") }
    override fun onCancel() { toast("已取消QQ登录") }
    /**
     * SDK warnings are ignored.
     */
    override fun onWarning(p0: Int) {}

    // ---------------- 新QQ账号绑定手机号 ----------------
    private fun bindPhoneDialog(qqOpenId: String, nickname: String) {
        val ctx = this
        // The dialog's views are built in code rather than from a layout.
        val etPhone = EditText(ctx).apply { hint = "原账号手机号（如 13000000000）"; inputType = android.text.InputType.TYPE_CLASS_PHONE }
        val etCode = EditText(ctx).apply { hint = "6位验证码"; inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        val btnSend = Button(ctx).apply { text = "发送验证码"; textSize = 13f }
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(etPhone); addView(btnSend); addView(etCode)
        }
        btnSend.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            // The phone must be exactly 11 digits starting with 1: 13000000000 passes, and
            // 1300000000 (10 digits) fails.
            if (!phone.matches(Regex("^1\\d{10}$"))) { toast("请输入正确手机号"); return@setOnClickListener }
            CoroutineScope(Dispatchers.Main).launch {
                // runCatching turns a failed request into null, so the toast shows the failure
                // with an empty reason.
                val r = runCatching { withContext(Dispatchers.IO) { ImApi.smsSend(phone) } }.getOrNull()
                val ok = r?.optBoolean("success", false) == true
                toast(if (ok) "验证码已发送（测试期见服务器日志）" else "发送失败：${r?.optString("error") ?: ""}")
            }
        }
        AlertDialog.Builder(ctx)
            .setTitle("绑定手机号")
            .setMessage("新QQ账号需绑定手机号后同步VIP/通证。输入已注册手机号将合并到该账号，未注册则用该手机号新建。")
            .setView(box)
            .setPositiveButton("绑定") { _, _ ->
                val phone = etPhone.text.toString().trim()
                val code = etCode.text.toString().trim()
                // Only emptiness is checked here; the phone format is not checked again.
                if (phone.isEmpty() || code.isEmpty()) { toast("请填写手机号和验证码"); return@setPositiveButton }
                CoroutineScope(Dispatchers.Main).launch {
                    val r = runCatching { withContext(Dispatchers.IO) { ImApi.qqNativeBind(qqOpenId, phone, code) } }.getOrNull()
                    // accessToken is preferred, then token, else an empty string, which takes the
                    // failure branch.
                    val t = r?.optString("accessToken")?.takeIf { it.isNotBlank() } ?: r?.optString("token")?.takeIf { it.isNotBlank() } ?: ""
                    // On success the saved login is replaced with the bound account's token and
                    // name, and the user id is stored as uid (empty if absent).
                    if (t.isNotBlank()) { saveLogin(t, r?.optJSONObject("user")?.optString("username")?.takeIf { it.isNotBlank() } ?: nickname); getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).edit().putString("uid", r?.optJSONObject("user")?.optString("id") ?: "").apply(); toast("绑定成功，数据已同步"); goHome() }
                    else toast("绑定失败：${r?.optString("error") ?: ""}")
                }
            }
            .setNegativeButton("跳过") { _, _ -> toast("已跳过，稍后可在设置中绑定"); goHome() }
            .show()
    }

    // ---------------- 通用 ----------------
    fun saveLogin(token: String, user: String) {
        // The token and user name are written in one edit; apply commits asynchronously.
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).edit()
            .putString("***", token).putString("auth_user", user).apply()
    }

    fun goHome() {
        // 启动来电前台服务后进入首页
        startIncomingService()
        // finish removes the login screen so back does not return to it.
        startActivity(Intent(this, HomeActivity::class.java)); finish()
    }

    /**
     * On API 26 and above the service starts as a foreground service; any exception is swallowed,
     * so navigation still proceeds.
     */
    private fun startIncomingService() { runCatching { val i = Intent(this, IncomingCallService::class.java); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i) else startService(i) } }
    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}

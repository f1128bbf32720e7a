/*
 * Runs an account settings screen: it shows profile fields, lets the user edit them through
 * dialogs, and checks for and installs app updates. Most profile edits follow one path: a dialog
 * gathers a value, a coroutine on the main-dispatcher scope sends it through a request helper on
 * the IO dispatcher, then a toast reports the result and a successful save re-runs loadProfile to
 * repaint the rows. The session token, cached avatar URL and chosen language live in one private
 * SharedPreferences file that logout clears. checkUpdate's coroutine assigns the latestVer and
 * apkUrl fields that upgradeNow and its dialog read.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import coil.load
import coil.transform.CircleCropTransformation
import com.beldelin.tea.mobile.farm.AboutTeaRow
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MSettingsActivity : AppCompatActivity() {

    /**
     * Every launch in this class runs on this main-dispatcher scope, so code after each
     * withContext(Dispatchers.IO) block is back on the main thread; onDestroy cancels it.
     */
    internal val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Assigned in checkUpdate's coroutine from the version response, blank when that request
     * fails, and read by upgradeNow.
     */
    internal lateinit var latestVer: String
    internal lateinit var apkUrl: String
    /**
     * Kept as a field because registerForActivityResult must be called before the activity is
     * started; a cancelled picker yields a null uri and nothing happens.
     */
    private val pickAvatarLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                uploadAvatarFromUri(uri)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_msettings)
        AboutTeaRow.attach(this)
        findViewById<View>(R.id.setBack).setOnClickListener { finish() }
        // 当前版本
        findViewById<TextView>(R.id.setCurrentVer).text = currentVersion()
        findViewById<View>(R.id.setUpdateBtn).setOnClickListener { upgradeNow() }
        // 版本升级入口：点行展开/收起升级卡片，展开时检测更新
        findViewById<View>(R.id.setVersionEntry).setOnClickListener {
            val v = findViewById<View>(R.id.setVersionCard)
            // Toggle: the update check runs only when the card is being opened, not when it is
            // being closed.
            val open = v.visibility != View.VISIBLE
            v.visibility = if (open) View.VISIBLE else View.GONE
            if (open) checkUpdate(false)
        }
        findViewById<View>(R.id.setLogout).setOnClickListener { logout() }
        // 个人资料：头像区（编辑资料）+ 各字段可编辑
        findViewById<View>(R.id.setHero).setOnClickListener { heroDialog() }
        findViewById<View>(R.id.setChangePwd).setOnClickListener { changePwd() }
        findViewById<View>(R.id.setRowSignature).setOnClickListener { editField("signature", "个性签名") }
        findViewById<View>(R.id.setRowGender).setOnClickListener { pickGender() }
        findViewById<View>(R.id.setRowBirth).setOnClickListener { pickBirthYear() }
        findViewById<View>(R.id.setRowRegion).setOnClickListener { pickRegion() }
        findViewById<View>(R.id.setRowPhone).setOnClickListener { editField("phoneLocal", "手机号码") }
        findViewById<View>(R.id.setRealVerify).setOnClickListener { realVerifyDialog() }
        findViewById<View>(R.id.setRowLang).setOnClickListener { langDialog() }
        // 身份信息入口：点击进身份信息页
        findViewById<View>(R.id.setVerifyId).setOnClickListener {
            startActivity(android.content.Intent(this, MIdentityActivity::class.java))
        }
        // Hero 卡整卡也可点进身份信息页
        findViewById<View>(R.id.setHeroIdentity).setOnClickListener {
            startActivity(android.content.Intent(this, MIdentityActivity::class.java))
        }

        // The version check runs on every open, so a new release is flagged in the entry row and
        // its card is expanded without a tap.
        loadUser(); checkUpdate(false)
        // The runCatching wrapper keeps a failing profile load from crashing the screen; the rows
        // then keep their layout text.
        scope.launch { runCatching { loadProfile() } }
        // 拉身份密钥状态填到 setVIdKey 行
        scope.launch { runCatching { loadIdentityStatus() } }
    }

    // 身份密钥状态 → 填 setVIdKey（已创建/未创建）
    private suspend fun loadIdentityStatus() {
        // Any failure, including a missing data object, reads as no key.
        val resp = runCatching { withContext(Dispatchers.IO) { ImApi.identityInfo(token()) } }.getOrNull()
        val hasKey = resp?.optJSONObject("data")?.optBoolean("hasKey", false) ?: false
        runOnUiThread {
            findViewById<TextView>(R.id.setVIdKey).text =
                if (hasKey) "已创建 · 密钥托管" else "未创建身份密钥"
        }
    }

    // 资料 → 各资料行赋值 + 头像 Coil
    internal suspend fun loadProfile() {
        // A failed request or a missing data object returns silently, leaving the rows as they
        // were.
        val resp = runCatching { withContext(Dispatchers.IO) { ImApi.settingsProfile(token()) } }.getOrNull()
            ?: return
        val d = resp.optJSONObject("data") ?: return
        val sig = d.optString("signature", "")
        val gender = d.optString("gender", "")
        val birth = d.optString("birthYear", "")
        val region = d.optString("region", "")
        val phone = d.optString("phoneLocal", "")
        // avatarUrl wins; the avatar field is used only when avatarUrl is blank.
        val avatar = d.optString("avatarUrl", "").ifBlank { d.optString("avatar", "") }
        runOnUiThread {
            // Blank values show placeholder prompts; editField recognises these exact strings and
            // turns them back into empty text.
            findViewById<TextView>(R.id.setVSignature).text = sig.ifBlank { "写一句签名" }
            findViewById<TextView>(R.id.setVGender).text = gender.ifBlank { "男 / 女" }
            findViewById<TextView>(R.id.setVBirth).text = birth.ifBlank { "如 1990" }
            findViewById<TextView>(R.id.setVRegion).text = region.ifBlank { "省 / 市 / 区" }
            findViewById<TextView>(R.id.setVPhone).text = phone.ifBlank { "输入手机号" }
            val img = findViewById<ImageView>(R.id.setAvatarImg)
            if (avatar.isNotBlank()) {
                // The URL is cached under avatar_url; in the blank branch the image is cleared but
                // that cached value is left alone.
                pref().edit().putString("avatar_url", avatar).apply()
                runCatching {
                    img.load(avatar) { transformations(CircleCropTransformation()) }
                }
            } else {
                img.setImageDrawable(null)
            }
        }
    }

    // 头像对话框（更换头像 / 编辑昵称 / 移除头像）
    private fun heroDialog() {
        // Item order must match the which indexes below: 0 opens the image picker, 1 edits the
        // nickname, 2 saves an empty avatar value.
        val items = arrayOf("更换头像", "编辑昵称", "移除头像(恢复默认)")
        AlertDialog.Builder(this).setTitle("个人资料").setItems(items) { _, which ->
            when (which) {
                0 -> pickAvatarLauncher.launch("image/*")
                1 -> editField("nickname", "昵称")
                2 -> scope.launch { saveSimp("avatar", "") }
            }
        }.setNegativeButton("取消", null).show()
    }

    // 头像上传：读取图片字节后上传，返回 {success, avatarUrl}
    private fun uploadAvatarFromUri(uri: Uri) {
        scope.launch {
            // 在 IO 线程读取图片字节
            val bytes = runCatching {
                withContext(Dispatchers.IO) {
                    requireNotNull(contentResolver.openInputStream(uri)).use { it.readBytes() }
                }
            }.getOrElse {
                toast("❌ 读取图片失败"); return@launch
            }
            // Success needs a true success flag; a thrown request becomes null and falls to the
            // generic failure text.
            val resp = runCatching { withContext(Dispatchers.IO) { uploadAvatarRequest(bytes) } }.getOrNull()
            if (resp != null && resp.optBoolean("success", false)) {
                val url = resp.optString("avatarUrl", "")
                toast("✅ 头像已更新")
                // A successful upload without a URL only toasts; the image and cached URL stay as
                // they were.
                if (url.isNotBlank()) {
                    pref().edit().putString("avatar_url", url).apply()
                    runOnUiThread {
                        runCatching {
                            val img = findViewById<ImageView>(R.id.setAvatarImg)
                            img.load(url) { transformations(CircleCropTransformation()) }
                        }
                    }
                }
            } else {
                // The server's error text is shown when non-empty, otherwise the fixed fallback.
                toast("⚠ " + (resp?.optString("error")?.takeIf { it.isNotEmpty() } ?: "上传失败"))
            }
        }
    }

    // 地址级联选择：省→(市)→(区) 逐级挑选后写入 region
    private fun pickRegion() {
        // Each level starts a new launch because pickOne's callback is a plain lambda while
        // regionList suspends. A level with no children ends the cascade: a province without
        // cities saves the province name alone, and a city without districts saves both names
        // joined with no separator, so P and C give "PC".
        scope.launch {
            val provinces = regionList("")
            // Empty also covers a failed request, since regionList turns errors into an empty
            // list.
            if (provinces.isEmpty()) { toast("省市区数据加载失败"); return@launch }
            pickOne(provinces, "选择省") { pCode, pName ->
                scope.launch {
                    val cities = regionList(pCode)
                    if (cities.isEmpty()) {
                        requireVerifiedThenSaveRegion(pName)
                    } else {
                        pickOne(cities, "选择市") { cCode, cName ->
                            scope.launch {
                                val districts = regionList(cCode)
                                if (districts.isEmpty()) {
                                    requireVerifiedThenSaveRegion("$pName$cName")
                                } else {
                                    // The district pick goes on to the street step, which saves.
                                    pickOne(districts, "选择区", AddressDetailCallback(this@MSettingsActivity, pName, cName))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 地址保存前置：先查实名。已实名才存省市县数据；未实名→引导去实名认证
    internal suspend fun requireVerifiedThenSaveRegion(full: String) {
        val resp = runCatching { ImApi.settingsGet(token()) }.getOrNull()
        val sec = resp?.optJSONObject("data")?.optJSONObject("security")
        // Counts as verified when security has a non-blank realName or merely contains a
        // submittedAt key, so a submission still awaiting review is enough.
        val verified = (sec?.optString("realName").orEmpty().isNotBlank()) || (sec?.has("submittedAt") == true)
        if (verified) saveRegion(full)
        else {
            toast("请先完成实名认证后再保存地址")
            // The save is deferred to the callback handed to the verify dialog, which passes it on
            // to the submit step.
            realVerifyDialog(onVerified = { saveRegion(full) })
        }
    }

    // 按上级编码取下级地区 → [(code, name)]
    internal suspend fun regionList(parentCode: String): List<Pair<String, String>> {
        val resp = runCatching { ImApi.regions(parentCode) }.getOrNull()
        val arr = resp?.optJSONArray("data") ?: JSONArray()
        // Null array entries become a blank pair and are then dropped by the filter, as is any
        // entry with a blank code; a failed request yields an empty list.
        return (0 until arr.length()).map {
            val o = arr.optJSONObject(it)
            if (o != null) o.optString("code") to o.optString("name") else "" to ""
        }.filter { it.first.isNotBlank() }
    }

    // AlertDialog 单选挑一项
    internal fun pickOne(list: List<Pair<String, String>>, title: String, onPick: (String, String) -> Unit) {
        // The dialog shows names only; the tapped index maps back to the same position in list to
        // recover the code.
        val names = list.map { it.second }.toTypedArray()
        AlertDialog.Builder(this).setTitle(title).setItems(names) { _, i ->
            onPick(list[i].first, list[i].second)
        }.setNegativeButton("取消", null).show()
    }

    internal fun saveRegion(full: String) {
        scope.launch {
            val body = JSONObject().apply { put("region", full) }
            // Same request and response handling as saveSimp, but the body holds only the region
            // key.
            val resp = runCatching { withContext(Dispatchers.IO) { saveRegionRequest(body) } }.getOrNull()
            if (resp != null && resp.optBoolean("success", false)) {
                toast("✅ 已保存")
                runCatching { loadProfile() }
            } else toast("⚠ " + (resp?.optString("error")?.takeIf { it.isNotEmpty() } ?: "保存失败"))
        }
    }

    // 资料字段通用文本编辑
    private fun editField(key: String, title: String) {
        // Prefills the box from the row's current text; nickname and any other unlisted key start
        // empty because no row is read for them.
        val cur = when (key) {
            "phoneLocal" -> findViewById<TextView>(R.id.setVPhone).text?.toString()
            "gender" -> findViewById<TextView>(R.id.setVGender).text?.toString()
            "birthYear" -> findViewById<TextView>(R.id.setVBirth).text?.toString()
            "region" -> findViewById<TextView>(R.id.setVRegion).text?.toString()
            "signature" -> findViewById<TextView>(R.id.setVSignature).text?.toString()
            else -> ""
        }?.let {
            // The placeholder strings set by loadProfile are mapped back to empty so the user
            // never edits a prompt as if it were a value.
            if (it == "写一句签名" || it == "男 / 女" || it == "如 1990" || it == "省 / 市 / 区" || it == "输入手机号") null else it
        } ?: ""
        val et = EditText(this).apply { hint = title; setText(cur) }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20, 10, 20, 0); addView(et) }
        AlertDialog.Builder(this).setTitle("编辑$title").setView(box)
            .setPositiveButton("保存") { _, _ ->
                val v = et.text.toString().trim()
                // The trimmed text is saved even when empty, which sends a blank value for that
                // key.
                scope.launch { saveSimp(key, v) }
            }.setNegativeButton("取消", null).show()
    }

    private fun langDialog() {
        val langs = arrayOf("中文","英文","日文","韩文","俄文","法文","德文","西班牙文","阿文","葡文","意文","泰文","越文","印尼文")
        val cur = prefLangVal()
        // A stored value not in the list gives indexOf -1, which is raised to 0 and preselects the
        // first item.
        val idx = langs.indexOf(cur).coerceAtLeast(0)
        // 切换界面语言并更新当前 Resources 的 locale
        AlertDialog.Builder(this).setTitle("🌐 选择界面语言").setSingleChoiceItems(langs, idx) { _, which ->
            pref().edit().putString("kl_lang", langs[which]).apply()
            findViewById<TextView>(R.id.setVLang).text = langs[which]
            toast("✅ 界面语言：${langs[which]}（聊天点「翻译」将翻译成此语言）")
            // 切 locale，未列出的语言回退英文
            runCatching {
                val loc = when (langs[which]) {
                    "中文" -> java.util.Locale.SIMPLIFIED_CHINESE
                    "英文" -> java.util.Locale.ENGLISH
                    "日文" -> java.util.Locale.JAPANESE
                    "韩文" -> java.util.Locale.KOREAN
                    "法文" -> java.util.Locale.FRENCH
                    "德文" -> java.util.Locale.GERMAN
                    "俄文" -> java.util.Locale("ru")
                    else -> java.util.Locale.ENGLISH
                }
                val conf = resources.configuration; val dm = resources.displayMetrics
                // Errors here are swallowed by runCatching, so the saved preference and label stay
                // even if the locale update throws.
                conf.setLocale(loc); resources.updateConfiguration(conf, dm)
            }
        }.setNegativeButton("取消", null).show()
    }
    private fun prefLangVal(): String {
        val v = pref().getString("kl_lang", "")
        // Defaults to 中文 when nothing is stored, which also sets the preselected item in
        // langDialog.
        return if (v.isNullOrBlank()) "中文" else v
    }

    // 实名认证：真实姓名 + 身份证号，提交成功后展示脱敏信息
    private fun realVerifyDialog(onVerified: (() -> Unit)? = null) {
        val name = EditText(this).apply { hint = "真实姓名" }
        val idn = EditText(this).apply { hint = "身份证号" }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20, 10, 20, 0); addView(name); addView(idn) }
        AlertDialog.Builder(this).setTitle("🪪 实名认证").setMessage("填写真实姓名与身份证号，仅存哈希，不泄露明文。").setView(box)
            .setPositiveButton("提交") { _, _ ->
                val n = name.text.toString().trim(); val i = idn.text.toString().trim()
                // The button closes the dialog either way; this early return only skips the
                // submit. An ID shorter than 15 characters is rejected.
                if (n.isEmpty() || i.length < 15) { toast("请填写完整姓名和身份证号"); return@setPositiveButton }
                // Only the ID number's hash is sent (SubmitRealVerify), as the dialog says.
                scope.launch { submitRealVerify(n, i, onVerified) }
            }.setNegativeButton("取消", null).show()
    }

    // 显示脱敏后的真实姓名+证件号（中段星号，首尾保留）
    internal fun showRealIdCard(name: String, idn: String) {
        // Keeps the first and last character around one star, so "ABC" becomes "A*C"; the ID keeps
        // four characters at each end around eight stars, so 123456789012345678 becomes
        // 1234********5678.
        val nm = name.take(1) + "*" + name.takeLast(1)
        val id = idn.take(4) + "********" + idn.takeLast(4)
        AlertDialog.Builder(this).setTitle("✅ 实名认证信息")
            .setMessage("真实姓名：$nm\n身份证号：$id\n\n认证资料已安全提交（仅存哈希），待管理员审核。")
            .setPositiveButton("知道了", null).show()
    }

    private fun pickGender() {
        val items = arrayOf("男", "女")
        AlertDialog.Builder(this).setTitle("选择性别").setItems(items) { _, i ->
            scope.launch { saveSimp("gender", items[i]) }
        }.setNegativeButton("取消", null).show()
    }

    private fun pickBirthYear() {
        val cur = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        // 100 entries, newest first: with current year Y the list runs Y, Y-1 … Y-99, and the
        // tapped index picks the same entry.
        val years = (cur downTo (cur - 99)).map { it.toString() }.toTypedArray()
        AlertDialog.Builder(this).setTitle("选择出生年份").setItems(years) { _, i ->
            scope.launch { saveSimp("birthYear", years[i]) }
        }.setNegativeButton("取消", null).show()
    }

    /**
     * Starts its own coroutine, so callers already inside scope.launch just start a second one; on
     * success the whole profile is reloaded to refresh the rows.
     */
    internal fun saveSimp(key: String, v: String) {
        scope.launch {
            val body = JSONObject().apply { put(key, v) }
            val resp = runCatching { withContext(Dispatchers.IO) { saveSimpRequest(body) } }.getOrNull()
            if (resp != null && resp.optBoolean("success", false)) {
                toast("✅ 已保存")
                runCatching { loadProfile() }
            } else toast("⚠ " + (resp?.optString("error")?.takeIf { it.isNotEmpty() } ?: "保存失败"))
        }
    }

    /**
     * Returns an empty string when nothing is stored.
     */
    internal fun token(): String = pref().getString("***", "") ?: ""

    private fun changePwd() {
        val old = EditText(this).apply { hint = "当前密码"; inputType = 0x00000081 }
        val n = EditText(this).apply { hint = "新密码（至少 6 位）"; inputType = 0x00000081 }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20, 10, 20, 0); addView(old); addView(n) }
        AlertDialog.Builder(this).setTitle("🔒 修改密码").setView(box)
            .setPositiveButton("修改") { _, _ ->
                val o = old.text.toString(); val p = n.text.toString()
                // The current password must be non-empty and the new one at least 6 characters;
                // nothing else is checked here.
                if (o.isEmpty() || p.length < 6) { toast("请填写当前密码和新密码（≥6位）"); return@setPositiveButton }
                scope.launch {
                    val resp = runCatching { withContext(Dispatchers.IO) { changePwdCall(o, p) } }.getOrNull()
                    // optBoolean gives false for a missing key, so a response without success
                    // counts as failure.
                    if (resp?.optBoolean("success") == true) toast("✅ 密码已修改")
                    else toast("⚠ " + (resp?.optString("error")?.takeIf { it.isNotEmpty() } ?: "修改失败"))
                }
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Falls back to 1.0.0 when reading package info throws or versionName is null or blank.
     */
    private fun currentVersion(): String =
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: "1.0.0"

    // 语义化版本比较
    private fun versionGTSegs(v: String) = v.trim().substringBefore('-').substringBefore('+').split('.').mapNotNull { it.toIntOrNull() }
    /**
     * Drops pre-release and build suffixes, then compares numeric segments left to right, padding
     * the shorter list with zeros: "1.2.10-beta" against "1.2.9" gives [1,2,10] against [1,2,9],
     * true at the third segment; "1.2" against "1.2.0" are equal, so false.
     */
    private fun versionGT(a: String, b: String): Boolean {
        val x = versionGTSegs(a); val y = versionGTSegs(b); val n = maxOf(x.size, y.size)
        for (i in 0 until n) { val xi = x.getOrElse(i) { 0 }; val yi = y.getOrElse(i) { 0 }; if (xi != yi) return xi > yi }
        return false
    }

    /**
     * Every preference read and write in this class goes through this one file, and logout clears
     * all of it.
     */
    internal fun pref() = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
    // 用户名显示：取 prefs 中 auth_user，空则显示默认名
    private fun applyUser() {
        val u = pref().getString("auth_user", "") ?: ""
        if (u.isNotBlank()) findViewById<TextView>(R.id.setUser).text = u
        else findViewById<TextView>(R.id.setUser).text = "道可逗"
        // 头像首字（优先用户名首字，回退默认「茶」字）
        val initial = (if (u.isNotBlank()) u else "茶").take(1)
        // The safe call tolerates a layout without this view.
        findViewById<TextView>(R.id.setAvatar)?.text = initial
    }

    private fun loadUser() {
        applyUser()
        // 界面语言当前值显示
        findViewById<TextView>(R.id.setVLang)?.text = prefLangVal()
    }

    /**
     * Shows a loading text at once and replaces it later on the main thread; a failed request
     * leaves latestVer blank, which shows 未知 and takes the no-update branch.
     */
    private fun checkUpdate(manual: Boolean) {
        findViewById<TextView>(R.id.setLatestVer).text = "检测中…"
        scope.launch {
            val resp = runCatching { withContext(Dispatchers.IO) { ImApi.versionCheck() } }.getOrNull()
            val d = resp?.optJSONObject("data")
            latestVer = d?.optString("latestVersion") ?: ""
            apkUrl = d?.optString("apkUrl") ?: ""
            val cur = currentVersion()
            // An update counts only when the server version is strictly greater than the installed
            // one; equal versions count as current.
            val hasNew = latestVer.isNotBlank() && versionGT(latestVer, cur)
            runOnUiThread {
                findViewById<TextView>(R.id.setLatestVer).text = latestVer.ifBlank { "未知" }
                // 版本升级入口：有新版高亮「⚡ 版本升级 · 发现新版本 x.y.z」；否则显示「版本升级」
                val entry = findViewById<TextView?>(R.id.setVersionEntry)
                val card = findViewById<View>(R.id.setVersionCard)
                if (hasNew) {
                    entry?.text = "⚡ 版本升级 · 发现新版本 $latestVer"
                    findViewById<TextView>(R.id.setUpdateHint).text = "✨ 发现新版本 $latestVer，点击下方升级"
                    findViewById<TextView>(R.id.setUpdateHint).setTextColor(0xFF059669.toInt())
                    val btn = findViewById<TextView>(R.id.setUpdateBtn)
                    btn.visibility = View.VISIBLE
                    btn.text = "🚀 立即升级"
                    // 有新版时展开升级卡片
                    card.visibility = View.VISIBLE
                } else {
                    entry?.text = "版本升级"
                    findViewById<TextView>(R.id.setUpdateHint).text = "✅ 已是最新版本 $cur"
                    findViewById<TextView>(R.id.setUpdateHint).setTextColor(0xFF059669.toInt())
                    findViewById<View>(R.id.setUpdateBtn).visibility = View.GONE
                    // 卡片可见性保持不变
                }
            }
        }
    }

    // 检测到新版后手动升级：下载 OTA 安装包 → FileProvider → 拉起系统安装
    private fun upgradeNow() {
        // Blank whenever no check has returned a URL, including after a failed check.
        if (apkUrl.isBlank()) { toast("暂无下载地址"); return }
        // The size hint in the message is only the last path segment of the URL, that is, the file
        // name.
        AlertDialog.Builder(this)
            .setTitle("🚀 在线升级")
            .setMessage("发现新版本 $latestVer，将下载安装包并安装（约 ${apkUrl.substringAfterLast('/')}）。\n\n是否立即下载？")
            .setPositiveButton("下载并安装") { _, _ -> downloadAndInstall() }
            .setNegativeButton("稍后", null).show()
    }

    private fun downloadAndInstall() {
        toast("正在下载安装包…")
        scope.launch {
            // Any download error becomes null and a retry toast.
            val file = runCatching { withContext(Dispatchers.IO) { apkDownloadCall() } }.getOrNull()
            if (file == null) { toast("下载失败，请重试"); return@launch }
            // 安装包必须是本应用的包名，系统安装器会据此要求与已安装版本相同的签名
            val archivePkg = runCatching {
                withContext(Dispatchers.IO) { packageManager.getPackageArchiveInfo(file.path, 0)?.packageName }
            }.getOrNull()
            // A null package name from an unreadable archive also fails this comparison, and the
            // file is deleted.
            if (archivePkg != packageName) {
                runCatching { file.delete() }
                toast("安装包校验失败，请重试")
                return@launch
            }
            // 需先授权「安装未知应用」（系统弹窗）
            if (!packageManager.canRequestPackageInstalls()) {
                // Without install permission the flow stops here, so the user must start the
                // upgrade again after granting it in system settings.
                AlertDialog.Builder(this@MSettingsActivity)
                    .setTitle("需允许安装应用")
                    .setMessage("为安装新版本，需要开启「允许安装未知应用」。请授权后重试。")
                    .setPositiveButton("去开启") { _, _ ->
                        runCatching { startActivity(android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            android.net.Uri.parse("package:$packageName"))) }
                    }
                    .setNegativeButton("取消", null).show()
                return@launch
            }
            runCatching {
                // The authority string must match a FileProvider declared for this package, or
                // getUriForFile throws and the failure toast shows its message.
                val uri = FileProvider.getUriForFile(
                    this@MSettingsActivity, "$packageName.fileprovider", file)
                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // Lets the installer read the content URI that FileProvider hands out.
                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                toast("安装包已就绪，请在弹窗中安装")
            }.onFailure { toast("无法打开安装：${it.message}") }
        }
    }

    private fun logout() {
        AlertDialog.Builder(this).setTitle("退出登录").setMessage("确定退出当前账号？")
            .setPositiveButton("退出") { _, _ ->
                pref().edit().clear().apply()
                startActivity(Intent(this, LoginActivity::class.java)); finish()
            }.setNegativeButton("取消", null).show()
    }

    internal fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        // Cancelling first stops pending coroutines so none touch views after the activity is
        // destroyed.
        scope.cancel()
        super.onDestroy()
    }
}

/*
 * Exercises MSettingsActivity under Robolectric: each test taps a row, fills or picks in the
 * AlertDialog that opens, and checks the JSON posted to Backend together with the resulting text,
 * toasts and preferences. setUp saves a token and user name and answers POST /api/settings/profile
 * with success, so every field save through that path succeeds unless a test registers otherwise.
 * dialogAfter waits for a dialog newer than the one showing before an action, edits reads that
 * dialog's EditText fields in order, and posts parses every recorded POST body for a path. Tests
 * chain dialogs, so each one must be awaited before the next tap.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The settings page, driven through its rows and dialogs with the backend stand-in answering. */
@RunWith(RobolectricTestRunner::class)
class MSettingsActivityTest {
    /**
     * Compared with the Authorization header as "Bearer <token>" in several tests.
     */
    private val token = "eyJ" + "s".repeat(60)
    /**
     * Both the GET that loads the profile and the POST that saves each field use this path.
     */
    private val profile = "/api/settings/profile"

    @Before
    fun setUp() {
        Backend.start(); Backend.reset()
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", token).putString("auth_user", "茶友").commit()
        // A default success reply for saves; tests needing profile data register their own GET
        // reply on the same path.
        Backend.on("POST", profile, """{"success":true}""")
    }

    /**
     * Builds and sets up a fresh activity on each call; languageSwitchPersists calls it twice to
     * see the saved language reloaded.
     */
    private fun start() = Robolectric.buildActivity(MSettingsActivity::class.java).setup().get()

    /** Runs [action], then waits for a new dialog to show and returns it. */
    private fun dialogAfter(action: () -> Unit): AlertDialog {
        // Remembered so that a dialog still showing from an earlier step is not taken as the new
        // one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        action()
        // Identity (!==) rather than equality: the dialog must be a different object and actually
        // showing.
        waitUntil("dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Assumes the dialog's view is a ViewGroup whose children are all EditText; index 0 is the
     * first field, such as the name before the ID number or the current password before the new
     * one.
     */
    private fun edits(d: AlertDialog) = (shadowOf(d).view as ViewGroup).let { box -> (0 until box.childCount).map { box.getChildAt(it) as EditText } }

    /**
     * Matches on the URL's encoded path, and body.clone() reads a copy, so the recorded buffer
     * stays readable and posts can be called again as more saves arrive.
     */
    private fun posts(path: String) = Backend.requests().filter { it.method == "POST" && it.requestUrl!!.encodedPath == path }
        .map { JSONObject(it.body.clone().readUtf8()) }

    /**
     * Looks only at the latest toast text, so an earlier identical toast would satisfy it at once.
     */
    private fun toastAfter(text: String) = waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun profileRowsAndAvatarShown() {
        // Every profile field is filled so each row can be checked; the avatar URL's path is
        // expected to reach Backend as GET /a.png.
        Backend.on("GET", profile, """{"success":true,"data":{"signature":"清茶一杯","gender":"女","birthYear":"1990",
            "region":"浙江 杭州","phoneLocal":"13800000000","avatarUrl":"https://media.example/a.png"}}""")
        Backend.on("GET", "/api/tea/identity/info", """{"success":true,"data":{"hasKey":true}}""")
        // An eight-byte body; the test checks only that the image was requested, not what is
        // drawn.
        Backend.on("GET", "/a.png", MockResponse().setBody(Buffer().write(ByteArray(8))))
        val a = start()
        waitUntil("profile") { a.findViewById<TextView>(R.id.setVSignature).text == "清茶一杯" }
        assertEquals("女", a.findViewById<TextView>(R.id.setVGender).text)
        assertEquals("1990", a.findViewById<TextView>(R.id.setVBirth).text)
        assertEquals("浙江 杭州", a.findViewById<TextView>(R.id.setVRegion).text)
        assertEquals("13800000000", a.findViewById<TextView>(R.id.setVPhone).text)
        assertEquals("茶友", a.findViewById<TextView>(R.id.setUser).text)
        // The avatar text matches the first character of the user name 茶友 saved in setUp.
        assertEquals("茶", a.findViewById<TextView>(R.id.setAvatar).text)
        // hasKey true in the identity info reply is shown as "已创建 · 密钥托管".
        waitUntil("identity") { a.findViewById<TextView>(R.id.setVIdKey).text == "已创建 · 密钥托管" }
        // The avatar URL from the profile is also stored in preferences under avatar_url.
        assertEquals("https://media.example/a.png", a.pref().getString("avatar_url", null))
        waitUntil("avatar fetched") { Backend.take("GET", "/a.png") != null }
        assertEquals("Bearer $token", Backend.take("GET", profile)!!.getHeader("Authorization"))
    }

    @Test
    fun editNicknameSignatureAndPhone() {
        val a = start()
        // Tapping the hero opens a choice list; in these tests item 0 picks a new image, item 1
        // edits the nickname and item 2 removes the avatar.
        val nick = dialogAfter { a.findViewById<View>(R.id.setHero).performClick() }
        val edit = dialogAfter { shadowOf(nick).clickOnItem(1) }
        edits(edit)[0].setText("老茶客"); edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Each save is awaited before the next row opens, so the three bodies arrive in order and
        // sent[0], sent[1], sent[2] line up with nickname, signature and phone.
        waitUntil("nickname saved") { posts(profile).size == 1 }
        val sig = dialogAfter { a.findViewById<View>(R.id.setRowSignature).performClick() }
        // the row's placeholder is not offered as the current value
        assertEquals("", edits(sig)[0].text.toString())
        // Padded with spaces to check trimming: "  品茶  " is sent as 品茶.
        edits(sig)[0].setText("  品茶  "); sig.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("signature saved") { posts(profile).size == 2 }
        val phone = dialogAfter { a.findViewById<View>(R.id.setRowPhone).performClick() }
        edits(phone)[0].setText("13900000000"); phone.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("phone saved") { posts(profile).size == 3 }
        val sent = posts(profile)
        assertEquals("老茶客", sent[0].getString("nickname"))
        assertEquals("品茶", sent[1].getString("signature"))
        assertEquals("13900000000", sent[2].getString("phoneLocal"))
        // All three saves share this path, so any of them shows that the bearer header was sent.
        assertEquals("Bearer $token", Backend.take("POST", profile)!!.getHeader("Authorization"))
        toastAfter("✅ 已保存")
    }

    @Test
    fun genderAndBirthYearPicked() {
        val a = start()
        // Item 1 of the gender list is saved as 女.
        dialogAfter { a.findViewById<View>(R.id.setRowGender).performClick() }.let { shadowOf(it).clickOnItem(1) }
        waitUntil("gender saved") { posts(profile).size == 1 }
        dialogAfter { a.findViewById<View>(R.id.setRowBirth).performClick() }.let { shadowOf(it).clickOnItem(2) }
        waitUntil("birth year saved") { posts(profile).size == 2 }
        assertEquals("女", posts(profile)[0].getString("gender"))
        // Item 2 of the year list is expected to be the current year minus 2, so the year is
        // computed at run time rather than fixed.
        val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2
        assertEquals(year.toString(), posts(profile)[1].getString("birthYear"))
    }

    @Test
    fun avatarChangedByUploadAndRemoved() {
        Backend.on("POST", "/api/user/avatar", """{"success":true,"avatarUrl":"https://media.example/new.jpg"}""")
        val a = start()
        val bytes = byteArrayOf(1, 2, 3, 4)
        val uri = Uri.parse("content://media/external/images/7")
        // registerInputStream makes the content URI readable through the activity's
        // ContentResolver, so the upload reads these four bytes.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        dialogAfter { a.findViewById<View>(R.id.setHero).performClick() }.let { shadowOf(it).clickOnItem(0) }
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        // Hands the picker result back to the activity as if the user had chosen this URI.
        shadowOf(a).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
        toastAfter("✅ 头像已更新")
        val up = Backend.take("POST", "/api/user/avatar")!!
        assertEquals("Bearer $token", up.getHeader("Authorization"))
        assertTrue(up.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = up.body.clone().readByteArray()
        // ISO-8859-1 maps each byte to one char, so the raw bytes can be searched for inside the
        // multipart body as a string.
        assertTrue(String(body, Charsets.ISO_8859_1).contains(String(bytes, Charsets.ISO_8859_1)))
        // The avatarUrl from the upload reply replaces the stored avatar_url.
        assertEquals("https://media.example/new.jpg", a.pref().getString("avatar_url", null))
        // Hero item 2 removes the avatar by saving an empty avatar field through the profile path.
        dialogAfter { a.findViewById<View>(R.id.setHero).performClick() }.let { shadowOf(it).clickOnItem(2) }
        waitUntil("avatar removed") { posts(profile).size == 1 }
        assertEquals("", posts(profile)[0].getString("avatar"))
    }

    @Test
    fun regionPickedDownToStreetAfterRealNameCheck() {
        // An empty security object is the settings state under which saving the address first asks
        // for real-name verification, as the toast below shows.
        Backend.on("GET", "/api/settings", """{"success":true,"data":{"security":{}}}""")
        Backend.on("POST", "/api/settings/security", """{"success":true}""")
        val a = start()
        // The same path serves provinces, cities and districts, so the reply is registered again
        // before each tap to serve that level's list.
        Backend.on("GET", "/api/regions", """{"data":[{"code":"44","name":"广东省"}]}""")
        val prov = dialogAfter { a.findViewById<View>(R.id.setRowRegion).performClick() }
        Backend.on("GET", "/api/regions", """{"data":[{"code":"4403","name":"深圳市"}]}""")
        val city = dialogAfter { shadowOf(prov).clickOnItem(0) }
        Backend.on("GET", "/api/regions", """{"data":[{"code":"440305","name":"南山区"}]}""")
        val dist = dialogAfter { shadowOf(city).clickOnItem(0) }
        // After the district comes a dialog whose view is a plain EditText for the street, not a
        // list.
        val street = dialogAfter { shadowOf(dist).clickOnItem(0) }
        (shadowOf(street).view as EditText).setText("科技园1号")
        // not yet verified: the real-name dialog comes first, and the region is saved after it
        val verify = dialogAfter { street.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        // The toast shows once the real-name dialog opens, and no profile save has been sent yet.
        assertEquals("请先完成实名认证后再保存地址", ShadowToast.getTextOfLatestToast())
        assertTrue(posts(profile).isEmpty())
        edits(verify)[0].setText("张三"); edits(verify)[1].setText("110101199001011234")
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("region saved") { posts(profile).isNotEmpty() }
        // The region is saved as province, city, district and street joined by single spaces.
        assertEquals("广东省 深圳市 南山区 科技园1号", posts(profile)[0].getString("region"))
        // Provinces are asked for without parentCode, then 44 and 4403 are sent, the code of the
        // item chosen one level up; the street step makes no region request.
        val codes = Backend.requests().filter { it.requestUrl!!.encodedPath == "/api/regions" }.map { it.requestUrl!!.queryParameter("parentCode") }
        assertEquals(listOf(null, "44", "4403"), codes)
        assertEquals("Bearer $token", Backend.take("GET", "/api/settings")!!.getHeader("Authorization"))
    }

    @Test
    fun realNameVerificationSendsOnlyTheHash() {
        Backend.on("POST", "/api/settings/security", """{"success":true}""")
        val a = start()
        val d = dialogAfter { a.findViewById<View>(R.id.setRealVerify).performClick() }
        edits(d)[0].setText("张三"); edits(d)[1].setText("110101199001011234")
        val card = dialogAfter { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        val req = Backend.take("POST", "/api/settings/security")!!
        val body = req.body.clone().readUtf8()
        // Lower-case hex SHA-256 of the ID number's bytes; the body must carry this value and
        // never the number itself.
        val hash = MessageDigest.getInstance("SHA-256").digest("110101199001011234".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("张三", JSONObject(body).getString("realName"))
        assertEquals(hash, JSONObject(body).getString("idHash"))
        assertFalse(body.contains("110101199001011234"))
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        // The card puts a star between the two characters of the name and keeps the first four and
        // last four characters of the ID with eight stars between.
        assertTrue(shadowOf(card).message.toString().contains("真实姓名：张*三\n身份证号：1101********1234"))
    }

    @Test
    fun realNameWithShortIdIsRefused() {
        val a = start()
        val d = dialogAfter { a.findViewById<View>(R.id.setRealVerify).performClick() }
        // An 11-character ID is too short, so a toast appears and nothing is posted.
        edits(d)[0].setText("张三"); edits(d)[1].setText("11010119900")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastAfter("请填写完整姓名和身份证号")
        assertNull(Backend.take("POST", "/api/settings/security"))
    }

    @Test
    fun languageSwitchPersists() {
        val a = start()
        assertEquals("中文", a.findViewById<TextView>(R.id.setVLang).text)
        // List item 2 is 日文; choosing it updates the row at once and stores it under kl_lang.
        dialogAfter { a.findViewById<View>(R.id.setRowLang).performClick() }.let { shadowOf(it).clickOnItem(2) }
        assertEquals("日文", a.findViewById<TextView>(R.id.setVLang).text)
        assertEquals("日文", a.pref().getString("kl_lang", null))
        // A second activity reads the saved language back, so the choice outlives the first
        // screen.
        assertEquals("日文", start().findViewById<TextView>(R.id.setVLang).text)
    }

    @Test
    fun changePasswordSentAndShortOneRefused() {
        Backend.on("POST", "/api/auth/reset-password", """{"success":true}""")
        val a = start()
        val short = dialogAfter { a.findViewById<View>(R.id.setChangePwd).performClick() }
        // A 5-character new password is under the six-character minimum, so only the toast appears
        // and no request is sent.
        edits(short)[0].setText("old-pass"); edits(short)[1].setText("12345")
        short.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastAfter("请填写当前密码和新密码（≥6位）")
        assertNull(Backend.take("POST", "/api/auth/reset-password"))
        val d = dialogAfter { a.findViewById<View>(R.id.setChangePwd).performClick() }
        edits(d)[0].setText("old-pass"); edits(d)[1].setText("new-pass-1")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastAfter("✅ 密码已修改")
        val req = Backend.take("POST", "/api/auth/reset-password")!!
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        val b = JSONObject(req.body.clone().readUtf8())
        assertEquals("old-pass", b.getString("oldPassword")); assertEquals("new-pass-1", b.getString("newPassword"))
    }

    @Test
    fun wrongCurrentPasswordShowsServerError() {
        // success false with an error: the toast shows the server text prefixed with ⚠.
        Backend.on("POST", "/api/auth/reset-password", """{"success":false,"error":"当前密码错误"}""")
        val a = start()
        val d = dialogAfter { a.findViewById<View>(R.id.setChangePwd).performClick() }
        edits(d)[0].setText("bad-pass"); edits(d)[1].setText("new-pass-1")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastAfter("⚠ 当前密码错误")
    }

    /** Serves [apk] as the new version's download, taps upgrade and confirms. */
    private fun upgradeWith(apk: ByteArray): MSettingsActivity {
        // 9.9.9 differs from the current version 1.0, so the upgrade button is expected to appear;
        // apkUrl's path is served by Backend as /dl/tea.apk.
        Backend.on("GET", "/api/version/check", """{"success":true,"data":{"latestVersion":"9.9.9","apkUrl":"https://app.example/dl/tea.apk"}}""")
        Backend.on("GET", "/dl/tea.apk", MockResponse().setBody(Buffer().write(apk)))
        val a = start()
        // Reports that this app may request package installs, so a canRequestPackageInstalls check
        // in the activity passes.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        waitUntil("update found") { a.findViewById<View>(R.id.setUpdateBtn).visibility == View.VISIBLE }
        assertEquals("✨ 发现新版本 9.9.9，点击下方升级", a.findViewById<TextView>(R.id.setUpdateHint).text)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.setVersionCard).visibility)
        // The upgrade button opens a confirm dialog whose positive button starts the download.
        dialogAfter { a.findViewById<View>(R.id.setUpdateBtn).performClick() }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("download") { Backend.take("GET", "/dl/tea.apk") != null }
        return a
    }

    @Test
    fun updateDownloadedVerifiedAndInstalled() {
        // aapt's package of this app carries its manifest, so it parses as com.beldelin.tea.mobile
        val a = upgradeWith(File("target/resources.ap_").readBytes())
        // The downloaded bytes must pass the package check before this toast and the install
        // intent appear.
        toastAfter("安装包已就绪，请在弹窗中安装")
        // The installer gets a content URI from the app's FileProvider with read permission
        // granted, since a file: URI cannot be handed to another app on current Android.
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("com.beldelin.tea.mobile.fileprovider", install.data!!.authority)
    }

    @Test
    fun badDownloadRefusedAndDeleted() {
        // Bytes that do not parse as a package fail the check: no installer starts and the cached
        // beldelin-9.9.9.apk is deleted.
        val a = upgradeWith("not an apk".toByteArray())
        toastAfter("安装包校验失败，请重试")
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(File(a.cacheDir, "beldelin-9.9.9.apk").exists())
    }

    @Test
    fun sameVersionOffersNoUpgrade() {
        // A latest version equal to the current 1.0 leaves the update button gone and shows the
        // up-to-date hint.
        Backend.on("GET", "/api/version/check", """{"success":true,"data":{"latestVersion":"1.0","apkUrl":"https://app.example/dl/tea.apk"}}""")
        val a = start()
        waitUntil("checked") { a.findViewById<TextView>(R.id.setLatestVer).text == "1.0" }
        assertEquals("✅ 已是最新版本 1.0", a.findViewById<TextView>(R.id.setUpdateHint).text)
        assertEquals(View.GONE, a.findViewById<View>(R.id.setUpdateBtn).visibility)
    }

    @Test
    fun identityEntriesOpenIdentityPage() {
        val a = start()
        // Both the verify row and the hero identity badge open MIdentityActivity;
        // nextStartedActivity removes each intent, so every check sees only its own click.
        for (id in listOf(R.id.setVerifyId, R.id.setHeroIdentity)) {
            a.findViewById<View>(id).performClick()
            assertEquals(MIdentityActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aboutRowShowsNameAndVersion() {
        val a = start()
        // The about line is the last child of the content root, giving app name and current
        // version as "关于 茶馆  v1.0".
        val root = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("关于 茶馆  v1.0", (root.getChildAt(root.childCount - 1) as TextView).text)
        assertEquals("1.0", a.findViewById<TextView>(R.id.setCurrentVer).text)
    }

    @Test
    fun logoutClearsPrefsAndOpensLogin() {
        val a = start()
        // Confirming logout empties every preference, starts LoginActivity and finishes this
        // screen.
        dialogAfter { a.findViewById<View>(R.id.setLogout).performClick() }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("logged out") { a.isFinishing }
        assertTrue(a.pref().all.isEmpty())
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}

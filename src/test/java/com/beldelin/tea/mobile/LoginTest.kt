/*
 * Covers sign-in from the entry screen. open() launches LoginActivity, checks that it forwards to
 * AppLoginActivity and finishes, then builds that activity from the forwarded intent. Account
 * login, empty and rejected input, the browser QQ flow with polling, and a new QQ account that
 * must bind a phone are each driven through the screen, and the saved preferences and recorded
 * requests are checked afterwards. assertWentHome holds the common success rule: the incoming-call
 * service is started, HomeActivity is launched and the login screen finishes.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import backend.Backend
import com.beldelin.tea.mobile.farm.AppLoginActivity
import com.beldelin.tea.mobile.fix.R
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the preferences are fetched again on each use and values the activity wrote are
     * read back.
     */
    private val prefs get() = app.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
    }

    /** LoginActivity hands every launch to AppLoginActivity, which is then started as the app would. */
    private fun open(): AppLoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val next = shadowOf(login).nextStartedActivity
        assertTrue(login.isFinishing)
        assertEquals(AppLoginActivity::class.java.name, next.component!!.className)
        // Building from the forwarded intent keeps whatever extras LoginActivity passed on.
        return Robolectric.buildActivity(AppLoginActivity::class.java, next).setup().get()
    }

    private fun AppLoginActivity.type(account: String, password: String) {
        findViewById<EditText>(R.id.etAccount).setText(account)
        findViewById<EditText>(R.id.etPassword).setText(password)
        findViewById<android.view.View>(R.id.btnAccountLogin).performClick()
    }

    private fun assertWentHome(a: AppLoginActivity) {
        // Drains the queue of started services; nextStartedService returns null once it is empty,
        // which ends the sequence, and other services may be in the list too.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(IncomingCallService::class.java.name in started)
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun accountLoginSavesTokenAndGoesHome() {
        Backend.on("POST", "/api/auth/login", """{"accessToken":"eyJtok","user":{"username":"茶友甲"}}""")
        val a = open()
        a.type("alice", "pw123456")
        // Waits for the token to be saved before the request body is read.
        waitUntil { prefs.getString("***", "") == "eyJtok" }
        val body = JSONObject(Backend.take("POST", "/api/auth/login")!!.body.readUtf8())
        assertEquals("alice|pw123456", body.getString("account") + "|" + body.getString("password"))
        assertEquals("茶友甲", prefs.getString("auth_user", ""))
        assertWentHome(a)
    }

    @Test
    fun emptyFieldsAndRejectedLoginSaveNothing() {
        val a = open()
        a.type("alice", "")
        // An empty password is refused locally with a toast and no request at all.
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast())
        assertTrue(Backend.requests().isEmpty())

        // A 401 with an error field must put that error in the toast and leave the token unset
        // with no next screen.
        Backend.on("POST", "/api/auth/login", """{"success":false,"error":"密码错误"}""", 401)
        a.type("alice", "bad")
        waitUntil { ShadowToast.getTextOfLatestToast() == "登录失败：密码错误" }
        assertNull(prefs.getString("***", null))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun qqWithoutQqOpensAuthorisationAndPollSignsIn() {
        Backend.on("GET", "/api/auth/qq/authorize-mobile", """{"data":{"authUrl":"https://api.service.example/qq/auth?s=st1","state":"st1"}}""")
        Backend.on("GET", "/api/auth/qq/desktop-result", """{"data":{"success":true,"data":{"token":"eyJqq","nickname":"QQ茶友"}}}""")
        val a = open()
        a.findViewById<android.view.View>(R.id.btnQqLogin).performClick()
        // The authorize reply has to arrive first, so the test waits for the browser intent to be
        // queued.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val browse = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://api.service.example/qq/auth?s=st1", browse.dataString)
        waitUntil {
            // Each check moves the main looper on by two seconds so delayed result polls run; the
            // wait ends once the polled token is saved.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            prefs.getString("***", "") == "eyJqq"
        }
        // The state from the authorize reply must be sent back when polling for the result.
        assertEquals("st1", Backend.take("GET", "/api/auth/qq/desktop-result")!!.requestUrl!!.queryParameter("state"))
        assertEquals("QQ茶友", prefs.getString("auth_user", ""))
        assertWentHome(a)
    }

    @Test
    fun newQqAccountBindsAPhone() {
        Backend.on("POST", "/api/auth/qq/native", """{"success":true,"data":{"token":"eyJq1","nickname":"新茶友","isNew":true}}""")
        Backend.on("POST", "/api/auth/sms/send", """{"success":true}""")
        Backend.on("POST", "/api/auth/qq/native-bind", """{"accessToken":"eyJbound","user":{"username":"13000000002","id":"u77"}}""")
        val a = open()
        // The QQ SDK hands its authorisation to the screen's listener.
        a.onComplete(JSONObject().put("openid", "oid9").put("access_token", "qat"))
        // An isNew reply leads to a phone-binding dialog instead of going home.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog body holds the phone field at child 0, the send-code button at child 1 and
        // the code field at child 2.
        val box = shadowOf(dlg).view as android.widget.LinearLayout
        val phone = box.getChildAt(0) as EditText
        // A four-digit number fails the phone check, so no SMS request is sent.
        phone.setText("2300")
        box.getChildAt(1).performClick()
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast())
        assertNull(Backend.take("POST", "/api/auth/sms/send"))

        phone.setText("13000000002")
        box.getChildAt(1).performClick()
        waitUntil { Backend.take("POST", "/api/auth/sms/send") != null }
        (box.getChildAt(2) as EditText).setText("654321")
        dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { prefs.getString("***", "") == "eyJbound" }
        val bind = JSONObject(Backend.take("POST", "/api/auth/qq/native-bind")!!.body.readUtf8())
        // The bind request pairs the openid from the SDK callback with the phone and code typed
        // in.
        assertEquals("oid9|13000000002|654321", "${bind.getString("qqOpenId")}|${bind.getString("phone")}|${bind.getString("code")}")
        // The id from the bind reply is stored under uid.
        assertEquals("u77", prefs.getString("uid", ""))
        assertWentHome(a)
    }
}

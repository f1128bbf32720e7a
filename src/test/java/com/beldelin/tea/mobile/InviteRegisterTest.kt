/*
 * Drives the invite registration screen under Robolectric against a scripted Backend that records
 * each request. setUp registers the invite-info reply before open() builds the activity with a ref
 * extra, so the screen's first request already has an answer. The first test follows a user's
 * order: the inviter is shown, an SMS code is sent, then registration is posted, after which the
 * saved token and user and the activity started for the apk address are checked. The second test
 * checks that a form without its code is stopped before any POST is made.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InviteRegisterTest {
    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        Backend.on("GET", "/api/auth/invite-info", """{"success":true,"data":{"inviter":{"username":"老张"}}}""")
    }

    private fun open() = Robolectric.buildActivity(MInviteRegisterActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MInviteRegisterActivity::class.java).putExtra("ref", "R42")).setup().get()

    @Test
    fun showsInviterSendsCodeAndRegisters() {
        val a = open()
        waitUntil { a.findViewById<TextView>(R.id.irInviter).text.contains("老张") }
        // The ref extra R42 set in open() must come back as the code query parameter of the
        // invite-info request.
        assertEquals("R42", Backend.take("GET", "/api/auth/invite-info")!!.requestUrl!!.queryParameter("code"))

        Backend.on("POST", "/api/auth/sms/send", """{"success":true}""")
        a.findViewById<EditText>(R.id.irPhone).setText("13000000001")
        a.findViewById<Button>(R.id.irSendCode).performClick()
        // The button switching to a resend countdown shows that the send went through, and waiting
        // for it ensures the request is recorded before it is read.
        waitUntil { a.findViewById<Button>(R.id.irSendCode).text.startsWith("重发(") }
        assertEquals("13000000001", JSONObject(Backend.take("POST", "/api/auth/sms/send")!!.body.readUtf8()).getString("phone"))

        Backend.on("POST", "/api/auth/register", """{"success":true,"accessToken":"eyJnew","user":{"username":"u13"}}""")
        // Registering is followed by a version check, and its relative apkUrl is expected to be
        // joined to the app's base address, as the last assertion shows.
        Backend.on("GET", "/api/version/check", """{"success":true,"data":{"apkUrl":"/dl/app.apk"}}""")
        a.findViewById<EditText>(R.id.irCode2).setText("123456")
        a.findViewById<EditText>(R.id.irPwd).setText("secret1")
        a.findViewById<Button>(R.id.irRegister).performClick()
        waitUntil { a.isFinishing }
        val body = JSONObject(Backend.take("POST", "/api/auth/register")!!.body.readUtf8())
        // Joining the four fields gives one comparison, so a mismatch prints all of them together.
        assertEquals("13000000001|123456|secret1|R42",
            listOf("phone", "code", "password", "refCode").joinToString("|") { body.getString(it) })
        val sp = a.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
        assertEquals("eyJnew", sp.getString("***", ""))
        assertEquals("u13", sp.getString("auth_user", ""))
        assertEquals("https://app.example/dl/app.apk", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun missingFieldIsRefusedWithoutRequest() {
        val a = open()
        waitUntil { Backend.take("GET", "/api/auth/invite-info") != null }
        a.findViewById<EditText>(R.id.irPhone).setText("13000000001")
        a.findViewById<Button>(R.id.irRegister).performClick()
        assertEquals("请填写手机号和验证码", ShadowToast.getTextOfLatestToast())
        // Only the invite-info GET may be recorded here; any POST would mean validation let the
        // incomplete form through.
        assertTrue(Backend.requests().none { it.method == "POST" })
    }
}

/*
 * Tests two HTTP entry points against Backend: Api, called from coroutines, and TeaApi, called
 * with a Context. Api sends a token passed in by the caller, parses the JSON reply and throws
 * JSONException when the reply is not JSON. TeaApi reads the token from shared preferences. It
 * still returns the JSON body of a 403 reply, and returns null when the body is not JSON.
 */
package com.beldelin.tea.mobile

import android.content.Context
import backend.Backend
import com.beldelin.tea.mobile.tea.TeaApi
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val token = "eyJ" + "t".repeat(60)

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
    }

    @Test
    fun okHttpPostReachesStandInAndParsesReply() = runBlocking {
        Backend.on("POST", "/api/auth/login", """{"token":"abc","user":{"uid":"7"}}""")
        val r = Api.postJson("/api/auth/login", JSONObject().put("account", "a1"), token)
        assertEquals("abc", r.getString("token"))
        val req = Backend.take("POST", "/api/auth/login")!!
        // Requests carry the Host header server.example.
        assertEquals("server.example", req.getHeader("Host"))
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        assertEquals("a1", JSONObject(req.body.readUtf8()).getString("account"))
    }

    @Test
    fun nonJsonReplyThrowsToCaller() = runBlocking {
        // A 502 status with an HTML body.
        Backend.on("GET", "/api/html", "<html>oops</html>", 502)
        // The inner runBlocking is needed because assertThrows takes a plain lambda that cannot
        // suspend.
        assertThrows(JSONException::class.java) { runBlocking { Api.getJson("/api/html") } }
        // Returning Unit keeps the runBlocking result, and so the test method, of type Unit rather
        // than the exception assertThrows returns.
        Unit
    }

    @Test
    fun httpUrlConnectionGetSendsTokenAndReturnsErrorBody() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit().putString("***", token).commit()
        // A 403 reply's JSON body is still returned rather than null.
        Backend.on("GET", "/api/tea/notice", """{"success":false,"error":"denied"}""", 403)
        val r = TeaApi.get(ctx, "/api/tea/notice")!!
        assertEquals("denied", r.getString("error"))
        assertEquals("Bearer $token", Backend.take("GET", "/api/tea/notice")!!.getHeader("Authorization"))
        Backend.on("GET", "/api/tea/notice", "not json")
        // A 200 reply that is not JSON yields null instead of throwing.
        assertTrue(TeaApi.get(ctx, "/api/tea/notice") == null)
    }
}

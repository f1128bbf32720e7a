/*
 * Tests that one ImApi wrapper per area sends its request to the expected endpoint, with the
 * Bearer token and the fields passed in, and returns the parsed JSON reply. Each wrapper is run
 * through runBlocking inside the sent helper.
 */
package com.beldelin.tea.mobile

import backend.Backend
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One ImApi wrapper per area reaches its endpoint with the token and the fields the app passed. */
@RunWith(RobolectricTestRunner::class)
class ImApiTest {
    /**
     * A 63-character token that every request must carry as "Bearer $t".
     */
    private val t = "eyJ" + "k".repeat(60)

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
    }

    /** Answers [path] with a reply carrying [mark], runs [call], checks the parsed reply and the Bearer token. */
    private fun sent(method: String, path: String, call: suspend () -> JSONObject): RecordedRequest {
        // The reply echoes the path in "mark", so reading it back shows that the wrapper returned
        // this endpoint's parsed JSON.
        Backend.on(method, path, """{"success":true,"mark":"$path"}""")
        assertEquals(path, runBlocking { call() }.getString("mark"))
        val req = Backend.take(method, path)!!
        assertEquals("Bearer $t", req.getHeader("Authorization"))
        return req
    }

    private fun RecordedRequest.json() = JSONObject(body.readUtf8())

    @Test
    fun chatSendAndHistory() {
        // Besides the passed channel fields, the send body is expected to carry contentType 1.
        val b = sent("POST", "/api/im/messages/send") { ImApi.send(t, "g1", 2, "你好") }.json()
        assertEquals("g1", b.getString("channelId"))
        assertEquals(2, b.getInt("channelType"))
        assertEquals(1, b.getInt("contentType"))
        assertEquals("你好", b.getString("content"))
        // History sends its parameters as query values; the startSeq of 5 arrives as the string
        // "5".
        val h = sent("GET", "/api/im/messages/history") { ImApi.history(t, "g1", 2, 5) }.requestUrl!!
        assertEquals("g1", h.queryParameter("channelId"))
        assertEquals("5", h.queryParameter("startSeq"))
    }

    @Test
    fun cityCallsPutIdsInPlace() {
        // The city id "c9" goes into the path rather than the body.
        sent("GET", "/api/city/c9") { ImApi.cityDetail(t, "c9") }
        val b = sent("POST", "/api/city/pub/ban") { ImApi.cityBan(t, "c9", "u5", true) }.json()
        assertEquals("c9", b.getString("cityId"))
        assertEquals("u5", b.getString("targetUid"))
        assertEquals(true, b.getBoolean("muted"))
    }

    @Test
    fun clanWalletSettingsMeetingStorage() {
        // The expected Host header is "api.example", not the mock server's own address.
        assertEquals("api.example", sent("GET", "/api/tea/family/groups") { ImApi.famGroups(t) }.getHeader("Host"))
        val tr = sent("POST", "/api/tea/token/transfer") { ImApi.teaTransfer(t, "u2", "TEA", 1.5, "r") }.json()
        assertEquals("u2", tr.getString("to"))
        // The amount must arrive as the number 1.5; the delta of 0.0 demands an exact match.
        assertEquals(1.5, tr.getDouble("amount"), 0.0)
        // The profile JSON given to the wrapper must reach the body with its fields intact.
        val s = sent("POST", "/api/settings/profile") { ImApi.settingsProfileSave(t, JSONObject().put("nickname", "茶友")) }.json()
        assertEquals("茶友", s.getString("nickname"))
        assertEquals("周会", sent("POST", "/api/meeting/create") { ImApi.meetingCreate(t, "周会") }.json().getString("title"))
        sent("POST", "/api/tea/storage/backup") { ImApi.storageBackup(t) }
    }
}

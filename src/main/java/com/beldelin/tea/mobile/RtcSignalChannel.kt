/*
 * Asks the server for a signal channel for one call and peer by posting both ids as JSON with a
 * bearer token, and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun rtcSignalChannelCall(token: String, callId: String, peerUid: String): JSONObject =
    withContext(Dispatchers.IO) {
        val json = JSONObject().apply {
            put("callId", callId)
            put("peerUid", peerUid)
        }
        val request = Request.Builder()
            .url("https://api.service.example/api/im/rtc/signal-channel")
            .post(json.toString().toRequestBody(ImApi.json))
            .header("Authorization", "Bearer $token")
            .build()
        // Blocking execute is fine here because withContext has already moved the work to the IO
        // dispatcher; use closes the response after the body is read.
        ImApi.client.newCall(request).execute().use { response ->
            JSONObject(response.body?.string() ?: "{}")
        }
    }

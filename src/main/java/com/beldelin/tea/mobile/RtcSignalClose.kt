/*
 * Closes the signal channel of a call by posting its id as JSON with a bearer token, in the same
 * way the channel is opened, and returns the server's JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun rtcSignalCloseCall(token: String, callId: String): JSONObject =
    withContext(Dispatchers.IO) {
        val json = JSONObject().apply {
            put("callId", callId)
        }
        val request = Request.Builder()
            .url("https://api.service.example/api/im/rtc/signal-channel/close")
            .post(json.toString().toRequestBody(ImApi.json))
            .header("Authorization", "Bearer $token")
            .build()
        // An error status still yields its JSON body, so only the returned object tells the caller
        // whether the close succeeded.
        ImApi.client.newCall(request).execute().use { response ->
            JSONObject(response.body?.string() ?: "{}")
        }
    }

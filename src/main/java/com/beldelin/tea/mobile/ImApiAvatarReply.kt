/*
 * Posts one message under the key message to the avatar reply endpoint with a bearer token and
 * returns the server's JSON reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun avatarReplyCall(token: String, msg: String): JSONObject {
    val json = JSONObject().apply { put("message", msg) }
    val request = Request.Builder()
        .url("https://api.service.example/api/avatar/reply")
        .post(json.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // Body text that is not JSON makes JSONObject throw.
    return ImApi.client.newCall(request).execute().use {
        JSONObject(it.body?.string() ?: "{}")
    }
}

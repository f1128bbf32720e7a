/*
 * Follows a target by posting a one-field JSON body, then returns the server's reply parsed as
 * JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/user/follow with body {"targetId": targetId}. */
suspend fun followTargetCall(targetId: String, token: String): org.json.JSONObject = withContext(Dispatchers.IO) {
    // targetId is sent as a JSON string, so "42" becomes {"targetId":"42"}.
    val body = org.json.JSONObject().put("targetId", targetId)
    // The serialized body is sent with ImApi.json as its media type.
    val request = Request.Builder()
        .url("https://api.chat-service.example/api/user/follow")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()

    ImApi.client.newCall(request).execute().use { response ->
        org.json.JSONObject(response.body?.string() ?: "{}")
    }
}

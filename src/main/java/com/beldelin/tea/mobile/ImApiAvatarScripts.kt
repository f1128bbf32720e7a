/*
 * Sends content and mode as JSON to the avatar scripts endpoint with a bearer token, and returns
 * the server's reply parsed as a JSONObject.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun avatarScriptsCall(token: String, content: String, mode: String): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("content", content)
        put("mode", mode)
    }
    val request = Request.Builder()
        .url("https://api.example/api/avatar/scripts")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // use closes the response. A missing body becomes an empty object, while a body that is not
    // JSON makes the JSONObject constructor throw.
    ImApi.client.newCall(request).execute().use { response ->
        JSONObject(response.body?.string() ?: "{}")
    }
}

/*
 * Sends one message to a channel by posting the channel and content fields as JSON with a bearer
 * token, and returns the server's JSON reply; the request runs on the IO dispatcher.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun sendCall(
    token: String,
    channelId: String,
    channelType: Int,
    contentType: Int,
    text: String
): JSONObject = withContext(Dispatchers.IO) {
    val json = JSONObject().apply {
        put("channelId", channelId)
        // channelType and contentType go in as JSON numbers, not strings, while the text is sent
        // under the key content.
        put("channelType", channelType)
        put("contentType", contentType)
        put("content", text)
    }
    val request = Request.Builder()
        .url("https://api.service.example/api/im/messages/send")
        .post(json.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(request).execute().use { response ->
        JSONObject(response.body?.string() ?: "{}")
    }
}

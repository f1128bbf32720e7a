/*
 * Fetches read state for one channel, keyed by its id and numeric type, and returns the parsed
 * JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET /api/im/messages/read/{channelId}?type=. */
suspend fun getReadCall(channelId: String, channelType: Int, token: String): org.json.JSONObject = withContext(Dispatchers.IO) {
    // channelId is URL-encoded so that characters such as a slash stay inside one path segment; "a
    // b/c" becomes "a+b%2Fc".
    val request = Request.Builder()
        .url(
            "https://api.chat-service.example/api/im/messages/read/${java.net.URLEncoder.encode(channelId, "UTF-8")}" +
                "?type=$channelType",
        )
        .header("Authorization", "Bearer $token")
        .build()

    ImApi.client.newCall(request).execute().use { response ->
        org.json.JSONObject(response.body?.string() ?: "{}")
    }
}

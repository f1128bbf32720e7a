/*
 * Fetches follow statistics on the IO dispatcher and returns the parsed JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET /api/user/follow/stats. */
suspend fun followStatsCall(token: String): org.json.JSONObject = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("https://api.chat-service.example/api/user/follow/stats")
        .header("Authorization", "Bearer $token")
        .build()

    // Only a null body falls back to an empty object; an empty body string makes the JSONObject
    // constructor throw.
    ImApi.client.newCall(request).execute().use { response ->
        org.json.JSONObject(response.body?.string() ?: "{}")
    }
}

/*
 * Fetches a follow list chosen by type and returns the parsed JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET /api/user/follow/list?type=. */
suspend fun followListCall(type: String, token: String): org.json.JSONObject = withContext(Dispatchers.IO) {
    // type is put into the query string exactly as given, so callers must pass a value that is
    // already URL-safe.
    val request = Request.Builder()
        .url("https://api.chat-service.example/api/user/follow/list?type=$type")
        .header("Authorization", "Bearer $token")
        .build()

    ImApi.client.newCall(request).execute().use { response ->
        org.json.JSONObject(response.body?.string() ?: "{}")
    }
}

/*
 * Fetches the favorites list for the bearer token on the IO dispatcher and returns the reply
 * parsed as JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET /api/im/favorites. */
suspend fun favListCall(token: String): org.json.JSONObject = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("https://api.chat-service.example/api/im/favorites")
        .header("Authorization", "Bearer $token")
        .build()

    // A body that is not valid JSON makes the JSONObject constructor throw.
    ImApi.client.newCall(request).execute().use { response ->
        org.json.JSONObject(response.body?.string() ?: "{}")
    }
}

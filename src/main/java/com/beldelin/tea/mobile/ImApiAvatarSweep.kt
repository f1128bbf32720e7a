/*
 * Triggers the avatar sweep endpoint with an authenticated POST. It runs on the IO dispatcher
 * because execute blocks, and returns the parsed JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun avatarSweepCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("https://api.example/api/avatar/sweep")
        .post("{}".toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(request).execute().use { response ->
        JSONObject(response.body?.string() ?: "{}")
    }
}

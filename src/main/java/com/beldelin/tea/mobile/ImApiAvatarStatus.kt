/*
 * Fetches avatar status with a bearer-token GET, which is the builder's default method, and
 * returns the reply body parsed as JSON, or an empty object if there is no body.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun avatarStatusCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("https://api.example/api/avatar/status")
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(request).execute().use { response ->
        JSONObject(response.body?.string() ?: "{}")
    }
}

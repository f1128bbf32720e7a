package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches the storage status endpoint with an authenticated GET on the IO dispatcher and returns
 * the parsed JSON reply.
 */
internal suspend fun storageStatusCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://service.example/api/tea/storage/status")
        .header("Authorization", "Bearer $token")
        .build()
    // The HTTP status is ignored; a null body becomes an empty object.
    ImApi.client.newCall(req).execute().use { res -> JSONObject(res.body?.string() ?: "{}") }
}

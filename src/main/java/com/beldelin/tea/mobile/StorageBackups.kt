/*
 * Fetches the storage backups endpoint with an authenticated request on the IO dispatcher and
 * returns the reply parsed as a JSON object.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun storageBackupsCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    // No method is set on the builder, so OkHttp sends a GET.
    val req = Request.Builder()
        .url("https://service.example/api/tea/storage/backups")
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { res -> JSONObject(res.body?.string() ?: "{}") }
}

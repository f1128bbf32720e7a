/*
 * Fetches the bank status as JSON. The blocking request runs on Dispatchers.IO, so coroutines on
 * any thread can await it.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun bankStatusCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("https://api.example/api/tea/bank/status")
        .header("Authorization", "Bearer $token").build()
    // use closes the response even if parsing throws.
    ImApi.client.newCall(request).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
}

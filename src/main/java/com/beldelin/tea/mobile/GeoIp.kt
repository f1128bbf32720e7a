/*
 * Calls the geo IP endpoint with a bearer token and returns its parsed JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET /api/v1/geo/ip. */
suspend fun geoIpCall(token: String): org.json.JSONObject = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("https://api.chat-service.example/api/v1/geo/ip")
        .header("Authorization", "Bearer $token")
        .build()
    // execute blocks until the reply arrives, and withContext keeps that wait off the caller's
    // thread.
    ImApi.client.newCall(request).execute().use { response ->
        org.json.JSONObject(response.body?.string() ?: "{}")
    }
}

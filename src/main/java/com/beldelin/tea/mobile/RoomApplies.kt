/*
 * Fetches room applications for one city with a GET that carries a bearer token, and returns the
 * reply as JSON without blocking the caller's thread.
 */
package com.beldelin.tea.mobile

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun roomAppliesCall(cityId: String, token: String): JSONObject =
    withContext(Dispatchers.IO) {
        // cityId is form-encoded, so "a b&c" becomes a+b%26c and cannot break the query string.
        val request = Request.Builder()
            .url("https://api.service.example/api/city/room/applies?cityId=" + URLEncoder.encode(cityId, "UTF-8"))
            .header("Authorization", "Bearer $token")
            .build()
        ImApi.client.newCall(request).execute().use { response ->
            JSONObject(response.body?.string() ?: "{}")
        }
    }

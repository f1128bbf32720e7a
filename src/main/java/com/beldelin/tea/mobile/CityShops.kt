/*
 * Requests the shops of a city from the biz endpoint with the caller's token and returns the
 * parsed JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun cityShopsCall(cityId: String, token: String): JSONObject =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("https://server.example/api/city/biz/shops?cityId=$cityId")
            .header("Authorization", "Bearer $token")
            .build()
        // A body that is not a JSON object makes the JSONObject constructor throw, and that
        // exception reaches the caller.
        ImApi.client.newCall(req).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
    }

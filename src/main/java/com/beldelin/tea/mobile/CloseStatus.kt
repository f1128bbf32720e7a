/*
 * Queries the close status of a city with an authorised GET on the IO dispatcher and returns the
 * reply as a JSON object.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun closeStatusCall(cityId: String, token: String): JSONObject =
    withContext(Dispatchers.IO) {
        // cityId is placed into the query string as given, so "42" produces "?cityId=42".
        val req = Request.Builder()
            .url("https://server.example/api/city/close/status?cityId=$cityId")
            .header("Authorization", "Bearer $token")
            .build()
        ImApi.client.newCall(req).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
    }

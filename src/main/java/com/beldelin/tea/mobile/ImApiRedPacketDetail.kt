/*
 * Fetches one red packet's details by id with bearer-token authentication and returns the parsed
 * JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun redPacketDetailCall(id: String, token: String): JSONObject =
    withContext(Dispatchers.IO) {
        // The id is inserted directly into the path, so it must already form a valid path segment.
        val req = Request.Builder()
            .url("https://api.service.example/api/im/red-packets/$id")
            .header("Authorization", "Bearer " + token)
            .build()
        ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }

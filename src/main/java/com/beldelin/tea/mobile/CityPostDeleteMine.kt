/*
 * Asks the server to delete one city post by id, sending an empty JSON object as the POST body,
 * and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun cityPostDeleteMineCall(id: String, token: String): JSONObject =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("https://server.example/api/city/post/$id/delete")
            .post(JSONObject().toString().toRequestBody(ImApi.json))
            .header("Authorization", "Bearer $token")
            .build()
        ImApi.client.newCall(req).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
    }

/*
 * Posts a list of uids as a JSON array with a bearer token and returns the server's JSON reply,
 * running the blocking call on the IO dispatcher.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun resolveUidsCall(token: String, uids: List<String>): JSONObject =
    withContext(Dispatchers.IO) {
        val json = JSONObject().apply {
            // The list becomes a JSON array in its own order, so an empty list is sent as [].
            put("uids", JSONArray(uids))
        }
        val request = Request.Builder()
            .url("https://api.service.example/api/im/users/resolve")
            .post(json.toString().toRequestBody(ImApi.json))
            .header("Authorization", "Bearer $token")
            .build()
        ImApi.client.newCall(request).execute().use { response ->
            JSONObject(response.body?.string() ?: "{}")
        }
    }

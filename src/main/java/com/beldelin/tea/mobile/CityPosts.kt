/*
 * Loads the posts of one city through an authorised GET run on the IO dispatcher, returning the
 * reply as a JSON object.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun cityPostsCall(cityId: String, token: String): JSONObject =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("https://server.example/api/city/posts?cityId=$cityId")
            .header("Authorization", "Bearer $token")
            .build()
        // The status code is not read, so an error reply is parsed the same way as a success.
        ImApi.client.newCall(req).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
    }

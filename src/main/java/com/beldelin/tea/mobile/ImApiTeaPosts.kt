/*
 * Fetches the post list for a scope, signed in or not, and returns the parsed JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun teaPostsCall(scope: String, token: String?): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder().url("https://api.example/api/tea/posts?scope=$scope").apply {
        // A null or blank token sends the request with no Authorization header at all.
        if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
    }.build()
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

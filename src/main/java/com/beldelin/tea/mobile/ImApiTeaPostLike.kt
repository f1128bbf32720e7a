/*
 * Sends a like for one post as an authenticated JSON POST, running the blocking OkHttp call on the
 * IO dispatcher and returning the server's reply parsed as JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun teaPostLikeCall(postId: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("postId", postId)
    val req = Request.Builder()
        .url("https://api.example/api/tea/posts/like")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // A missing body parses as an empty object, while a non-JSON body makes JSONObject throw.
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

/*
 * Tips a post with a count of diamonds through an authenticated JSON POST on the IO dispatcher,
 * and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun teaPostTipCall(
    token: String,
    postId: String,
    diamonds: Int
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("postId", postId)
        .put("diamonds", diamonds)
    val req = Request.Builder()
        .url("https://api.example/api/tea/posts/tip")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

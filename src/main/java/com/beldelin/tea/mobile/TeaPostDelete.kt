/*
 * Posts a post id with a bearer token to the tea posts delete endpoint on the IO dispatcher and
 * returns the parsed JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * postId comes before token here, the reverse of teaPostCommentCall, so callers must pass them in
 * this order.
 */
internal suspend fun teaPostDeleteCall(postId: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    // put returns the same JSONObject, so the body is, for example, {"postId":"p1"}.
    val body = JSONObject().put("postId", postId)
    val req = Request.Builder()
        .url("https://service.example/api/tea/posts/delete")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { res -> JSONObject(res.body?.string() ?: "{}") }
}

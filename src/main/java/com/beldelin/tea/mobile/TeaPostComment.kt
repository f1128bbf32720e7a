/*
 * Posts a comment's text for a post, with a bearer token, to the tea posts comment endpoint and
 * returns the reply as a JSON object.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun teaPostCommentCall(token: String, postId: String, text: String): JSONObject = withContext(Dispatchers.IO) {
    // apply returns the object itself; for post p1 and text hi the body is
    // {"postId":"p1","text":"hi"}.
    val body = JSONObject().apply {
        put("postId", postId)
        put("text", text)
    }
    val req = Request.Builder()
        .url("https://service.example/api/tea/posts/comment")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // Error statuses are parsed like successes, so callers must inspect the returned fields.
    ImApi.client.newCall(req).execute().use { res -> JSONObject(res.body?.string() ?: "{}") }
}

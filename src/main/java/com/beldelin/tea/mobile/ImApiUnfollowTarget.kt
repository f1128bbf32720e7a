/*
 * Unfollows a target id by posting it as JSON with a bearer token, running on the IO dispatcher so
 * callers may suspend from the main thread.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun unfollowTargetCall(targetId: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().put("targetId", targetId)
    val req = Request.Builder()
        .url("https://api.example/api/user/unfollow")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // use closes the response once its body has been read.
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * JSON POST to any path on the API host (family endpoints, /api/music/my-works-feed, postJson).
 * path is appended straight after the host, so it must begin with "/".
 */
internal fun famPostCall(token: String, path: String, b: JSONObject): JSONObject {
    val req = Request.Builder()
        .url("https://api.example" + path)
        .post(b.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

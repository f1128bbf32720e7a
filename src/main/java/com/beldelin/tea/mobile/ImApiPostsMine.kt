package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** 我的广播 GET /api/posts/mine → data.posts */
internal fun postsMineCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://server.example/api/posts/mine")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

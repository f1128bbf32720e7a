/*
 * Blocking GET of IM credentials for the bearer token, returned as the parsed reply for the caller
 * to read.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** IM 身份 GET /api/im/token，data.uid 为当前用户 uid */
internal fun imTokenCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.service.example/api/im/token")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

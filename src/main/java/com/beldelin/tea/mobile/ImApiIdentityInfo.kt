/*
 * Blocking GET of the identity status flags for the token's account, returned as the parsed reply
 * object.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** 身份信息 GET /api/tea/identity/info → data.hasKey/bound */
internal fun identityInfoCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://service.example/api/tea/identity/info")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

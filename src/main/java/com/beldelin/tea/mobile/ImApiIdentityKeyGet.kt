/*
 * Blocking GET of the stored encKey value. The parsed reply is returned, and the caller extracts
 * the field.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** 取托管密钥 GET /api/tea/identity/key → data.encKey */
internal fun identityKeyGetCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://service.example/api/tea/identity/key")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

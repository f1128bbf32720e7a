/*
 * Blocking GET of the credits log. The whole reply, including any error fields, is returned
 * parsed.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

internal fun creditsLogsCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/tea/credits/logs")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

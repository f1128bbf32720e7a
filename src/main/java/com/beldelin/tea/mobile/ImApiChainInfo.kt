/*
 * Blocking GET of chain information. It does not switch dispatchers, so callers must already be on
 * a background thread.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

internal fun chainInfoCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/tea/chain/info")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

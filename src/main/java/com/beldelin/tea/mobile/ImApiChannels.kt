/*
 * Blocking GET of the IM channel list. The reply is parsed and returned without checking the
 * status.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

internal fun channelsCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/im/channels")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

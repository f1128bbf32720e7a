/*
 * Blocking GET of chain blocks, with limit sent as a query parameter. Call it off the main thread.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

internal fun chainBlocksCall(token: String, limit: Int): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/tea/chain/blocks?limit=$limit")
        .header("Authorization", "Bearer $token")
        .build()
    // A missing body becomes {}.
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

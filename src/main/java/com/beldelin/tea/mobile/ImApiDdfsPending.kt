/*
 * Blocking GET of this node's pending slices. An empty or missing body comes back as an empty
 * object.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/tea/ddfs/pending：待本节点存放的分片，data.slices。 */
internal fun ddfsPendingCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://service.example/api/tea/ddfs/pending")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

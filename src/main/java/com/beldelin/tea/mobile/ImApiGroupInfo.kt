/*
 * Blocking GET of one IM group's details, with groupId percent-encoded as a path segment.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import org.json.JSONObject

/** GET /api/im/groups/{groupId}：群信息。 */
internal fun groupInfoCall(token: String, groupId: String): JSONObject {
    val req = Request.Builder()
        .url("https://backend.example/api/im/groups/" + Uri.encode(groupId))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

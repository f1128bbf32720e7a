/*
 * Blocking GET of one group's tree. Call it off the main thread, because execute blocks until the
 * reply arrives.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import org.json.JSONObject

/** GET /api/tea/family/tree?groupId=：家族树，data.nodes。 */
internal fun famTreeCall(token: String, groupId: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/tea/family/tree?groupId=" + Uri.encode(groupId))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

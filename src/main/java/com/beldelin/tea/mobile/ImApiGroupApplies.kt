/*
 * Blocking GET of the join applications for a family group. groupId is percent-encoded, and the
 * parsed reply is returned whole.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import org.json.JSONObject

/** GET /api/tea/family/group/applies?groupId=：家族群申请列表。 */
internal fun groupAppliesCall(token: String, groupId: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/tea/family/group/applies?groupId=" + Uri.encode(groupId))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

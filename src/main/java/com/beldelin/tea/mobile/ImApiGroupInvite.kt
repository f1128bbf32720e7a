/*
 * Creates a group invitation by posting an empty JSON object to the group's invite path.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/im/groups/{groupId}/invite，空 body：生成邀请。 */
internal fun groupInviteCall(token: String, groupId: String): JSONObject {
    // This serializes to {}, so the POST still carries a JSON body.
    val body = JSONObject()
    val req = Request.Builder()
        .url("https://backend.example/api/im/groups/" + Uri.encode(groupId) + "/invite")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // The reply is returned parsed, and its status is not checked.
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

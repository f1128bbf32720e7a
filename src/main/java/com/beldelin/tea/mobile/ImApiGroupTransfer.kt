/*
 * Hands group ownership to newOwnerUid through a blocking POST and returns the reply.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/im/groups/{groupId}/transfer {newOwnerUid}。 */
internal fun groupTransferCall(token: String, groupId: String, newOwnerUid: String): JSONObject {
    // Only the new owner goes in the body. The current owner is identified by the bearer token
    // alone.
    val body = JSONObject()
        .put("newOwnerUid", newOwnerUid)
    val req = Request.Builder()
        .url("https://backend.example/api/im/groups/" + Uri.encode(groupId) + "/transfer")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

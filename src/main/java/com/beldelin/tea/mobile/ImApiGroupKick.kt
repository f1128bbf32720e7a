/*
 * Removes a member from an IM group with a blocking POST that names the uid.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/im/groups/{groupId}/kick {uid}。 */
internal fun groupKickCall(token: String, groupId: String, uid: String): JSONObject {
    val body = JSONObject()
        .put("uid", uid)
    // groupId is encoded into the path, while uid travels in the JSON body.
    val req = Request.Builder()
        .url("https://backend.example/api/im/groups/" + Uri.encode(groupId) + "/kick")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

/*
 * Renames an IM group by posting the new name and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/im/groups/{groupId}/rename {name}。 */
internal fun groupRenameCall(token: String, groupId: String, name: String): JSONObject {
    // name is sent as given. Whether an empty name is accepted is decided by the server.
    val body = JSONObject()
        .put("name", name)
    val req = Request.Builder()
        .url("https://backend.example/api/im/groups/" + Uri.encode(groupId) + "/rename")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

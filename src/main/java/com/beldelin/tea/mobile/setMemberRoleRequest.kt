/*
 * Changes one member's role in a channel with a PUT to a path built from the encoded channel id
 * and uid, returning the parsed JSON reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun setMemberRoleCall(channelId: String, uid: String, token: String, channelType: Int, role: Int): JSONObject {
    val body = JSONObject()
    body.put("channelType", channelType)
    body.put("role", role)
    val req = Request.Builder()
        .url("https://im-backend.example/api/im/channels/${android.net.Uri.encode(channelId)}/members/${android.net.Uri.encode(uid)}/role")
        .put(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // execute blocks the calling thread until the reply arrives, so callers must stay off
    // Android's main thread.
    ImApi.client.newCall(req).execute().use { resp ->
        val text = resp.body?.string() ?: "{}"
        return JSONObject(text)
    }
}

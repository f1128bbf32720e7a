/*
 * Wraps an already-built content object with channel id, channel type and content type, posts it
 * to the same send endpoint as sendMediaCall, and parses the JSON reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun sendRawCall(token: String, channelId: String, channelType: Int, contentType: Int, content: JSONObject): JSONObject {
    val body = JSONObject()
    body.put("channelId", channelId)
    body.put("channelType", channelType)
    body.put("contentType", contentType)
    body.put("content", content)
    val req = Request.Builder()
        .url("https://im-backend.example/api/im/messages/send")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // A null response body is read as the empty object.
    ImApi.client.newCall(req).execute().use { resp ->
        val t = resp.body?.string() ?: "{}"
        return JSONObject(t)
    }
}

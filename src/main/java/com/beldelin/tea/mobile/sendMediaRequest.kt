/*
 * Builds a media message from chosen fields of a caller-supplied JSON object and posts it
 * synchronously to the messages send endpoint, returning the parsed reply. The HTTP status is
 * never checked, so error bodies come back the same way as success bodies.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun sendMediaCall(token: String, data: JSONObject, channelId: String, channelType: Int, contentType: Int): JSONObject {
    val content = JSONObject()
    content.put("url", data.optString("url"))
    content.put("name", data.optString("name"))
    content.put("size", data.optLong("size"))
    content.put("thumbUrl", data.optString("thumbUrl"))
    content.put("ttlHours", data.optLong("ttlHours"))
    // Width and height are copied only when present. Missing string fields become empty strings
    // and missing numbers become 0.
    if (data.has("width")) content.put("width", data.optInt("width"))
    if (data.has("height")) content.put("height", data.optInt("height"))
    content.put("mime", data.optString("mime"))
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
    ImApi.client.newCall(req).execute().use { resp ->
        val text = resp.body?.string() ?: "{}"
        return JSONObject(text)
    }
}

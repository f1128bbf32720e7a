/*
 * Sets a channel's announcement by posting the channel type and text to a path built from the
 * channel id, returning the parsed reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun setAnnouncementCall(channelId: String, token: String, channelType: Int, content: String?): JSONObject {
    val body = JSONObject()
    body.put("channelType", channelType)
    body.put("content", content)
    // Uri.encode percent-escapes the id, so characters such as slashes stay inside one path
    // segment.
    val req = Request.Builder()
        .url("https://im-backend.example/api/im/channels/${android.net.Uri.encode(channelId)}/announcement")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { resp ->
        val text = resp.body?.string() ?: "{}"
        return JSONObject(text)
    }
}

package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 已读回执 POST /api/im/messages/read {channelId,channelType,lastReadMessageId} */
internal fun markReadCall(token: String, channelId: String, channelType: Int, lastReadMessageId: String): JSONObject {
    val body = JSONObject().put("channelId", channelId).put("channelType", channelType).put("lastReadMessageId", lastReadMessageId)
    val req = Request.Builder()
        .url("https://api.chat-service.example/api/im/messages/read")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

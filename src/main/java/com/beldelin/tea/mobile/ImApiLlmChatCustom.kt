package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 自定义消息对话 POST /api/tea/llm/chat {messages} */
internal fun llmChatCustomCall(token: String, messages: org.json.JSONArray): JSONObject {
    val body = JSONObject().put("messages", messages)
    val req = Request.Builder()
        .url("https://api.backend.example/api/tea/llm/chat")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

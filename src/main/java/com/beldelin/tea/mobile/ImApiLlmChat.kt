package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 对话测试 POST /api/tea/llm/chat，body 为空对象 */
internal fun llmChatCall(token: String): JSONObject {
    val body = JSONObject()
    val req = Request.Builder()
        .url("https://api.backend.example/api/tea/llm/chat")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

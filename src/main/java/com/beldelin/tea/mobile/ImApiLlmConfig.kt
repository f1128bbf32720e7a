package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** 模型配置 GET /api/tea/llm/config */
internal fun llmConfigCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.backend.example/api/tea/llm/config")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 保存模型配置 POST /api/tea/llm/config {provider,model,baseUrl,apiKey} */
internal fun llmSaveCall(token: String, provider: String, model: String, baseUrl: String, apiKey: String): JSONObject {
    val body = JSONObject().put("provider", provider).put("model", model).put("baseUrl", baseUrl).put("apiKey", apiKey)
    val req = Request.Builder()
        .url("https://api.backend.example/api/tea/llm/config")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

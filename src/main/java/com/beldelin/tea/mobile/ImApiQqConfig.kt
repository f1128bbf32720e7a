package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** QQ OAuth 配置 GET /api/auth/qq/config，不带 token */
internal fun qqConfigCall(): JSONObject {
    val req = Request.Builder()
        .url("https://api.service.example/api/auth/qq/config")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** 支付密码状态 GET /api/tea/paypass/status → data.set */
internal fun paypassStatusCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.service.example/api/tea/paypass/status")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

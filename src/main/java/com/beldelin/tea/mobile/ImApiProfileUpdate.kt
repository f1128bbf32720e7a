package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 修改昵称 POST /api/auth/profile {nickname} */
internal fun profileUpdateCall(token: String, nickname: String): JSONObject {
    val body = JSONObject().put("nickname", nickname)
    val req = Request.Builder()
        .url("https://api.service.example/api/auth/profile")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

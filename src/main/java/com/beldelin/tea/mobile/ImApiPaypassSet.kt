package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 设置支付密码 POST /api/tea/paypass/set {pass,oldPass}，oldPass 为 null 时不带 */
internal fun paypassSetCall(token: String, pass: String, oldPass: String?): JSONObject {
    val body = JSONObject().put("pass", pass).put("oldPass", oldPass)
    val req = Request.Builder()
        .url("https://api.service.example/api/tea/paypass/set")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 校验支付密码 POST /api/tea/paypass/verify {pass} */
internal fun paypassVerifyCall(token: String, pass: String): JSONObject {
    val body = JSONObject().put("pass", pass)
    val req = Request.Builder()
        .url("https://api.service.example/api/tea/paypass/verify")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

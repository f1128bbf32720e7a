package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/auth/sms/send {phone}; sent before sign-in, so no token. */
internal fun smsSendCall(phone: String): JSONObject {
    val body = JSONObject().put("phone", phone)
    val req = Request.Builder()
        .url("https://api.service.example/api/auth/sms/send")
        .post(body.toString().toRequestBody(ImApi.json))
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

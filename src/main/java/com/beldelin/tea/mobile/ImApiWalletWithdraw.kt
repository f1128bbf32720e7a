package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/wallet/withdraw {diamonds}. */
internal fun walletWithdrawCall(token: String, diamonds: Double): JSONObject {
    val body = JSONObject().put("diamonds", diamonds)
    val req = Request.Builder()
        .url("https://api.example/api/wallet/withdraw")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

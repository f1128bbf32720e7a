package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/wallet/bind-account with the fields walletBindAccountCall reads back. */
internal fun walletBindAccountSaveCall(token: String, type: String, name: String, no: String, qrUrl: String): JSONObject {
    val body = JSONObject().put("accountType", type).put("accountName", name).put("accountNo", no).put("qrUrl", qrUrl)
    val req = Request.Builder()
        .url("https://api.example/api/wallet/bind-account")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

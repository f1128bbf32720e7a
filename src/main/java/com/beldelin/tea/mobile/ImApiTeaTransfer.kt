/*
 * Sends an amount of one token type to another user id with a remark, via an authenticated JSON
 * POST, and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun teaTransferCall(
    token: String,
    toUid: String,
    tokenType: String,
    amount: Double,
    remark: String
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("to", toUid)
        .put("tokenType", tokenType)
        .put("amount", amount)
        .put("remark", remark)
    val req = Request.Builder().url("https://api.example/api/tea/token/transfer").post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token").build()
    ImApi.client.newCall(req).execute().use { resp -> JSONObject(resp.body?.string() ?: "{}") }
}

/*
 * Performs an exchange with a blocking POST of direction, amount and the pending pay password.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/tea/exchange {direction,amount,paypass}：paypass 为兑换确认框输入、存于 ImApi.paypassTmp 的支付密码。 */
internal fun exchangeDoCall(token: String, direction: String, amount: Int): JSONObject {
    val body = JSONObject()
        .put("direction", direction)
        .put("amount", amount)
        .put("paypass", ImApi.paypassTmp)
    val req = Request.Builder()
        .url("https://api.example/api/tea/exchange")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // The reply is returned parsed whatever its status.
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/shop/orders/redeem {orderId}. */
internal fun shopOrderRedeemCall(token: String, orderId: String): JSONObject {
    val body = JSONObject().put("orderId", orderId)
    val req = Request.Builder()
        .url("https://backend.example/api/shop/orders/redeem")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

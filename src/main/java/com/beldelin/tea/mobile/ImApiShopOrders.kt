package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/shop/orders: the caller's bought tickets (data.bought). */
internal fun shopOrdersCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://backend.example/api/shop/orders")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

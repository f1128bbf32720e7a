/*
 * Converts diamonds into game coins with a blocking POST and returns the reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/user/gold-coins/exchange {diamonds}：钻石兑换游戏币。 */
internal fun goldCoinsExchangeCall(token: String, diamonds: Int): JSONObject {
    // diamonds is sent as a JSON number, and its range is left to the server.
    val body = JSONObject()
        .put("diamonds", diamonds)
    val req = Request.Builder()
        .url("https://api.example/api/user/gold-coins/exchange")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

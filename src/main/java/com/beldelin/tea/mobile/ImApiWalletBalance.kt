package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/wallet/balance; replies data {walletBalance, withdraws, commissions}. */
internal fun walletBalanceCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/wallet/balance")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/wallet/txs?limit=; replies data.txs. */
internal fun walletTxsCall(token: String, limit: Int): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/wallet/txs?limit=$limit")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

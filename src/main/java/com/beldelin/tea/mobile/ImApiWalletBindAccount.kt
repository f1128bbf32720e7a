package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/wallet/bind-account; replies data.account {accountType, accountName, accountNo}. */
internal fun walletBindAccountCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/wallet/bind-account")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

/*
 * Blocking GET of the exchange rules. Callers pick the config object out of the returned JSON.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/tea/exchange/config：兑换规则，config.direction/minAmount/…BurnBps。 */
internal fun exchangeConfigCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/tea/exchange/config")
        .header("Authorization", "Bearer $token")
        .build()
    // An empty body maps to {}.
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

/*
 * Blocking GET with no parameters. The caller extracts the price fields from the returned object.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/tea/exchange/rate：茶票动态价，data.price/burnedTotal。 */
internal fun exchangeRateCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/tea/exchange/rate")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

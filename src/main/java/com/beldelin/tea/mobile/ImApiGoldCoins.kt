/*
 * Blocking GET of the game-coin balance. The value stays inside the returned object for the caller
 * to read.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/user/gold-coins：游戏币，data.goldCoins。 */
internal fun goldCoinsCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/user/gold-coins")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

/*
 * Blocking GET of the gifts received by the token's user, returned as the parsed reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/gifts/received：已收礼物，data.records。 */
internal fun giftsReceivedCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.chat-service.example/api/gifts/received")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

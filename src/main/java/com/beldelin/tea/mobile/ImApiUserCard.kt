package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/**
 * GET /api/user/card?uid=, the card the scanner's profile dialog also reads. Callers pass a null
 * token when signed out; then no Authorization header is sent.
 */
internal fun userCardCall(token: String?, userId: String): JSONObject {
    val req = Request.Builder()
        .url("https://backend.example/api/user/card?uid=" + android.net.Uri.encode(userId))
        .apply { if (token != null) header("Authorization", "Bearer $token") }
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

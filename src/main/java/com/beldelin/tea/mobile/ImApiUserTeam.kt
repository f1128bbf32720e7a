package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/user/team. */
internal fun userTeamCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/user/team")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

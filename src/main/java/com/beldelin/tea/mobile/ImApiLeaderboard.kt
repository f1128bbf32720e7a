package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** 排行榜 GET /api/tea/leaderboard?limit= → data.list */
internal fun leaderboardCall(token: String, limit: Int): JSONObject {
    val req = Request.Builder()
        .url("https://api.service.example/api/tea/leaderboard?limit=$limit")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

/*
 * Blocking GET of a challenge string for signing. The parsed reply is returned for the caller to
 * read.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** 取挑战 GET /api/tea/identity/challenge → data.challenge */
internal fun identityChallengeCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://service.example/api/tea/identity/challenge")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

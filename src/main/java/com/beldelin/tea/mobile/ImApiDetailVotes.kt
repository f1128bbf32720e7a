/*
 * Blocking GET keyed by a percent-encoded cityId. The reply is returned whole, and callers read
 * the votes from it.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import org.json.JSONObject

/** GET /api/city/votes?cityId=：城市的罢免投票，data.votes。 */
internal fun detailVotesCall(token: String, cityId: String): JSONObject {
    val req = Request.Builder()
        .url("https://server.example/api/city/votes?cityId=" + Uri.encode(cityId))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

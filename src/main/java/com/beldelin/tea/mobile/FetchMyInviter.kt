/*
 * Fetches the caller's inviter with a blocking bearer-token GET run on the IO dispatcher,
 * returning the reply body parsed as a JSONObject.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** 查询推荐人 GET /api/auth/inviter */
suspend fun myInviterCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://backend.example/api/auth/inviter")
        .header("Authorization", "Bearer $token")
        .build()
    // A null body parses as an empty object, and use closes the response afterwards.
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

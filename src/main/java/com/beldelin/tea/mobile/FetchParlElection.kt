/*
 * Reads parliament election data for one city by bearer-token GET on the IO dispatcher and returns
 * the parsed reply body.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** GET /api/city/parliament/election?cityId=xxx */
suspend fun parlElectionCall(cityId: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://backend.example/api/city/parliament/election?cityId=${android.net.Uri.encode(cityId)}")
        .header("Authorization", "Bearer $token")
        .build()
    // A body that is not a JSON object makes JSONObject throw; a missing body yields an empty
    // object.
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

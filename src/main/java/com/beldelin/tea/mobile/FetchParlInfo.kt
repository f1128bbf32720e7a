/*
 * Fetches parliament info for a city through the shared ImApi.client, running the blocking GET on
 * Dispatchers.IO and returning the body as a JSONObject.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** GET /api/city/parliament/info?cityId=xxx */
suspend fun parlInfoCall(cityId: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://backend.example/api/city/parliament/info?cityId=${android.net.Uri.encode(cityId)}")
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

/*
 * Gets the parliament proposals for one city with a bearer-token GET run on the IO dispatcher,
 * returning the reply parsed as a JSONObject.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** GET /api/city/parliament/proposals?cityId=xxx */
suspend fun parlProposalsCall(cityId: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://backend.example/api/city/parliament/proposals?cityId=${android.net.Uri.encode(cityId)}")
        .header("Authorization", "Bearer $token")
        .build()
    // The body is parsed whatever the HTTP status code is, and use closes the response.
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

/*
 * Fetches a city's partners with a GET on the IO dispatcher, sending the token in the
 * Authorization header and returning the parsed JSONObject.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** GET /api/city/partners?cityId=xxx */
suspend fun partnersCall(cityId: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://backend.example/api/city/partners?cityId=${android.net.Uri.encode(cityId)}")
        .header("Authorization", "Bearer $token")
        .build()
    // use releases the response once the body has been read.
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

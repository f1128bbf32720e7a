/*
 * Loads the caller's own shop with a bearer-token GET, run on Dispatchers.IO because execute()
 * blocks the calling thread.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** GET /api/city/biz/shop/me */
suspend fun myShopCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://backend.example/api/city/biz/shop/me")
        .header("Authorization", "Bearer $token")
        .build()
    // use closes the response even when parsing throws; a missing body becomes an empty object.
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

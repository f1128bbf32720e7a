/*
 * Fetches the list of gift products for the bearer token on the IO dispatcher and returns the
 * reply parsed as JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET /api/gifts/products. */
suspend fun giftProductsCall(token: String): org.json.JSONObject = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("https://api.chat-service.example/api/gifts/products")
        .header("Authorization", "Bearer $token")
        .build()

    // A failed connection surfaces as an IOException thrown from execute.
    ImApi.client.newCall(request).execute().use { response ->
        org.json.JSONObject(response.body?.string() ?: "{}")
    }
}

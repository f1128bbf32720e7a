/*
 * Fetches the wallet with an authenticated GET off the main thread, and returns the parsed reply,
 * or an empty object if no body arrives.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun teaWalletCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder().url("https://api.example/api/tea/wallet").header("Authorization", "Bearer $token").build()
    ImApi.client.newCall(req).execute().use { resp -> JSONObject(resp.body?.string() ?: "{}") }
}

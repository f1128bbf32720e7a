/*
 * Opens a tea bank deposit by posting amount and days with a bearer token, and returns the
 * server's JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun bankDepositCall(token: String, amount: Int, days: Int): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("amount", amount); put("days", days) }
    val request = Request.Builder()
        .url("https://api.example/api/tea/bank/deposit")
        .post(body.toString().toRequestBody(ImApi.json)).header("Authorization", "Bearer $token").build()
    // The HTTP status is not read, so callers learn the outcome from the returned object. Network
    // errors from execute propagate as exceptions.
    ImApi.client.newCall(request).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
}

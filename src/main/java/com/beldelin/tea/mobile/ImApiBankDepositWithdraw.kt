/*
 * Withdraws the tea bank deposit named by depositId through an authenticated POST, and returns the
 * parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun bankDepositWithdrawCall(token: String, depositId: String): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("depositId", depositId) }
    val request = Request.Builder()
        .url("https://api.example/api/tea/bank/deposit/withdraw")
        .post(body.toString().toRequestBody(ImApi.json)).header("Authorization", "Bearer $token").build()
    // A null response body is parsed as an empty object, so callers get an object with no keys
    // rather than null.
    ImApi.client.newCall(request).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
}

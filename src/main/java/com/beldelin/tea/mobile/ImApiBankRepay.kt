/*
 * Posts a repayment for loanId and returns the server's JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The blocking call runs on Dispatchers.IO, so a main-thread coroutine can await it.
 */
internal suspend fun bankRepayCall(token: String, loanId: String): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("loanId", loanId) }
    val request = Request.Builder()
        .url("https://api.example/api/tea/bank/repay")
        .post(body.toString().toRequestBody(ImApi.json)).header("Authorization", "Bearer $token").build()
    // A missing body yields an empty object. The status code is not checked.
    ImApi.client.newCall(request).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
}

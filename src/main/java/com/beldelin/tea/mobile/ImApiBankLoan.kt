/*
 * Requests a tea bank loan by posting pledgeChapiao and days with a bearer token, and returns the
 * server's reply as a JSONObject.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun bankLoanCall(token: String, pledgeChapiao: Int, days: Int): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("pledgeChapiao", pledgeChapiao); put("days", days) }
    val request = Request.Builder()
        .url("https://api.example/api/tea/bank/loan")
        .post(body.toString().toRequestBody(ImApi.json)).header("Authorization", "Bearer $token").build()
    // use releases the response even when JSON parsing throws.
    ImApi.client.newCall(request).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
}

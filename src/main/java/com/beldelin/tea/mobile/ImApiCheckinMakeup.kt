/*
 * Requests a make-up check-in by posting an empty JSON object, and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun checkinMakeupCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://backend.example/api/tea/checkin/makeup")
        .post("{}".toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // Network failures surface as IOException from execute.
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

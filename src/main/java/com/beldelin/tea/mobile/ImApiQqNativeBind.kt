/*
 * Posts a QQ open id, phone and code to the native-bind endpoint and returns the server's reply
 * parsed as JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun qqNativeBindCall(qqOpenId: String, phone: String, code: String): JSONObject =
    withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because execute blocks the thread. The use block closes the
        // response, and an absent body gives an empty JSON object.
        ImApi.client.newCall(
            Request.Builder()
                .url("https://api.service.example/api/auth/qq/native-bind")
                .post(JSONObject().apply {
                    put("qqOpenId", qqOpenId)
                    put("phone", phone)
                    put("code", code)
                }.toString().toRequestBody(ImApi.json))
                .build()
        ).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }

/*
 * Reads the RTC configuration with an authorized GET and returns the body as JSON, or an empty
 * object when there is no body.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun rtcConfigCall(token: String): JSONObject =
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://api.service.example/api/im/rtc/config")
            .header("Authorization", "Bearer $token")
            .build()
        // A body that is not JSON makes the JSONObject constructor throw, and network failures
        // throw from execute.
        ImApi.client.newCall(request).execute().use { response ->
            JSONObject(response.body?.string() ?: "{}")
        }
    }

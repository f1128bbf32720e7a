/*
 * Fetches the desktop QQ login result for the given state and returns the response body parsed as
 * JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun qqDesktopResultCall(state: String): JSONObject =
    withContext(Dispatchers.IO) {
        // The HTTP status is not checked, and a missing body parses as an empty object.
        ImApi.client.newCall(
            Request.Builder()
                .url("https://api.service.example/api/auth/qq/desktop-result?state=$state")
                .build()
        ).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }

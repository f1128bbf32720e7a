/*
 * Loads today's quiz with an authenticated GET and returns the response body as JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun quizTodayCall(token: String): JSONObject =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("https://api.service.example/api/tea/quiz/today")
            .header("Authorization", "Bearer " + token)
            .build()
        // A missing body yields an empty object, while network failures propagate as exceptions
        // from execute.
        ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }

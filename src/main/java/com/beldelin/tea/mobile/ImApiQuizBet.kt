/*
 * Places a quiz bet for the holder of the bearer token. It sends quiz id, option and amount as a
 * JSON body and returns the reply as JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun quizBetCall(token: String, quizId: String, option: Int, amount: Int): JSONObject =
    withContext(Dispatchers.IO) {
        val bodyJson = JSONObject()
        bodyJson.put("quizId", quizId)
        // The option and amount values are written as JSON numbers, not strings.
        bodyJson.put("option", option)
        bodyJson.put("amount", amount)
        val req = Request.Builder()
            .url("https://api.service.example/api/tea/quiz/bet")
            .post(bodyJson.toString().toRequestBody(ImApi.json))
            .header("Authorization", "Bearer " + token)
            .build()
        // Non-success responses are parsed the same way as success ones. A body that is not valid
        // JSON makes the JSONObject constructor throw.
        ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }

/*
 * Asks the server to recall one message in a channel. It posts the message id, the channel id and
 * a numeric channel type as JSON with a bearer token.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun recallCall(token: String, messageId: String, channelId: String, channelType: Int): JSONObject =
    withContext(Dispatchers.IO) {
        val bodyJson = JSONObject()
        bodyJson.put("messageId", messageId)
        bodyJson.put("channelId", channelId)
        bodyJson.put("channelType", channelType)
        // The token is appended after the "Bearer " prefix exactly as given.
        val req = Request.Builder()
            .url("https://api.service.example/api/im/messages/recall")
            .post(bodyJson.toString().toRequestBody(ImApi.json))
            .header("Authorization", "Bearer " + token)
            .build()
        // The use block closes the response after reading it. The parsed object is returned
        // whatever the HTTP status was.
        ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }

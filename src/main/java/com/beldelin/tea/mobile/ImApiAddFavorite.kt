/*
 * Saves a message to favorites by posting its fields as JSON with a bearer token, and returns the
 * reply body as a JSONObject.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun addFavoriteCall(
    token: String, messageId: String, channelId: String, channelType: Int,
    contentType: Int, content: String, fromUid: String, fromName: String, channelName: String
): JSONObject {
    val json = JSONObject().apply {
        put("messageId", messageId); put("channelId", channelId); put("channelType", channelType)
        put("contentType", contentType); put("content", content)
        put("fromUid", fromUid); put("fromName", fromName); put("channelName", channelName)
    }
    val request = Request.Builder().url("https://api.service.example/api/im/favorites")
        .post(json.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token").build()
    // The reply is parsed whatever the HTTP status; a null body yields an empty object, and use
    // closes the response afterward.
    return ImApi.client.newCall(request).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

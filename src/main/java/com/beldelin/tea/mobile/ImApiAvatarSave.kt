/*
 * Submits an avatar's name, persona, knowledge base and settings to the learn endpoint as one JSON
 * post and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun avatarSaveCall(token: String, name: String, persona: String, knowledgeBase: String, settings: JSONObject): JSONObject {
    // settings nests as an object, not a string, so the server gets its keys as JSON structure.
    val json = JSONObject().apply {
        put("name", name); put("persona", persona); put("knowledgeBase", knowledgeBase); put("settings", settings)
    }
    val request = Request.Builder()
        .url("https://api.service.example/api/avatar/learn")
        .post(json.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(request).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

/*
 * Saves an avatar's name, persona, knowledge base and settings by posting them in one JSON body
 * with a bearer token, and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun avatarSettingsSaveCall(
    token: String,
    name: String,
    persona: String,
    knowledgeBase: String,
    settings: JSONObject,
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("name", name)
        put("persona", persona)
        put("knowledgeBase", knowledgeBase)
        // settings is put in as a nested JSONObject, not a string, so it goes out as a structured
        // field of the body.
        put("settings", settings)
    }
    val request = Request.Builder()
        .url("https://api.example/api/avatar/settings")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(request).execute().use { response ->
        JSONObject(response.body?.string() ?: "{}")
    }
}

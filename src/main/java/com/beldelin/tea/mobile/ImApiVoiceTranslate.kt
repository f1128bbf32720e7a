package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/im/voice/translate {messageId, voiceUrl, targetLanguage}. */
internal fun voiceTranslateCall(token: String, messageId: String, voiceUrl: String, targetLanguage: String): JSONObject {
    val body = JSONObject().put("messageId", messageId).put("voiceUrl", voiceUrl).put("targetLanguage", targetLanguage)
    val req = Request.Builder()
        .url("https://api.service.example/api/im/voice/translate")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

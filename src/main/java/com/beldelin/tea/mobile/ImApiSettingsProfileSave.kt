package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/settings/profile with the fields in body, the same path settingsProfileCall reads. */
internal fun settingsProfileSaveCall(body: JSONObject, token: String): JSONObject {
    val req = Request.Builder()
        .url("https://im-backend.example/api/settings/profile")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

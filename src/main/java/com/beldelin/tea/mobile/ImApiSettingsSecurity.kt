package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/settings/security {realName, idHash}; settingsGetCall returns it under data.security. */
internal fun settingsSecurityCall(token: String, realName: String, idHash: String): JSONObject {
    val body = JSONObject().put("realName", realName).put("idHash", idHash)
    val req = Request.Builder()
        .url("https://im-backend.example/api/settings/security")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

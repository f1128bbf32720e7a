/*
 * Sends a caller-built JSON object unchanged as the agent application body with a bearer token and
 * returns the parsed reply, so callers choose every field.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun agentApplyObjCall(bodyObj: JSONObject, token: String): JSONObject {
    val request = Request.Builder()
        .url("https://api.service.example/api/tea/agent/apply")
        .post(bodyObj.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(request).execute().use {
        JSONObject(it.body?.string() ?: "{}")
    }
}

package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * This posts to the same endpoint as agentApplyObjCall, but the body here carries only cityName.
 */
internal suspend fun agentApplyCall(token: String, cityName: String): JSONObject {
    val bodyObj = JSONObject().apply { put("cityName", cityName) }
    val request = Request.Builder()
        .url("https://api.service.example/api/tea/agent/apply")
        .post(bodyObj.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // execute() blocks the calling thread until the response arrives. A null body parses to an
    // empty object.
    return ImApi.client.newCall(request).execute().use {
        JSONObject(it.body?.string() ?: "{}")
    }
}

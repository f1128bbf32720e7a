package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/space/delete {id}. */
internal fun spaceDeleteCall(token: String, id: String): JSONObject {
    val body = JSONObject().put("id", id)
    val req = Request.Builder()
        .url("https://api.host.example/api/space/delete")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

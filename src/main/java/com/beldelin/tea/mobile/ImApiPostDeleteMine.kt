package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 删除我的广播 POST /api/post/:id/delete，body 为空对象 */
internal fun postDeleteMineCall(token: String, id: String): JSONObject {
    val body = JSONObject()
    val req = Request.Builder()
        .url("https://server.example/api/post/$id/delete")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

/*
 * Sends the storage-node heartbeat as a blocking POST and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/tea/ddfs/heartbeat：节点心跳，空 body。 */
internal fun ddfsHeartbeatCall(token: String): JSONObject {
    // An empty JSONObject serializes to {}, so the request still carries a valid JSON body.
    val body = JSONObject()
    val req = Request.Builder()
        .url("https://service.example/api/tea/ddfs/heartbeat")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

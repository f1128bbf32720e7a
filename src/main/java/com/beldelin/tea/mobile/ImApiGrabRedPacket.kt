/*
 * Attempts to grab one red packet, chosen by id, with a blocking POST.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/im/red-packets/{id}/grab，空 body；已抢过/抢完时回 code 409 或 error。 */
internal fun grabRedPacketCall(token: String, id: String): JSONObject {
    val body = JSONObject()
    val req = Request.Builder()
        .url("https://api.service.example/api/im/red-packets/$id/grab")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // A 409 or error reply is still parsed and returned, so callers must inspect code or error
    // themselves.
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

/*
 * Creates a group by posting its name and intro as JSON with a bearer token, then returns the
 * server's parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun createGroupCall(token: String, name: String, intro: String): JSONObject =
    withContext(Dispatchers.IO) {
        // For name "Tea" and intro "Hi", the body serialises to {"name":"Tea","intro":"Hi"}.
        val body =
            JSONObject().apply {
                put("name", name)
                put("intro", intro)
            }
        val req = Request.Builder()
            .url("https://server.example/api/im/groups")
            .post(body.toString().toRequestBody(ImApi.json))
            .header("Authorization", "Bearer $token")
            .build()
        // use closes the response after its body is read, and an absent body becomes an empty
        // object.
        ImApi.client.newCall(req).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
    }

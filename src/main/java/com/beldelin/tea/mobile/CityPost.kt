/*
 * Posts a JSON body to a caller-given path on the fixed host, authorised by a bearer token, and
 * returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun cityPostCall(path: String, body: JSONObject, token: String): JSONObject =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("https://server.example" + path)
            .post(body.toString().toRequestBody(ImApi.json))
            .header("Authorization", "Bearer $token")
            .build()
        ImApi.client.newCall(req).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
    }

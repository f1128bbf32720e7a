/*
 * Removes a member from a city by POSTing cityId and targetUid as JSON with bearer authorization,
 * and returns the parsed server reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 后台成员管理：踢人 */
suspend fun cityKickCall(
        token: String,
        cityId: String,
        targetUid: String
): JSONObject =
        withContext(Dispatchers.IO) {
            // Both values go in as JSON strings, for example cityId "7" and targetUid "42".
            val json = JSONObject().apply {
                put("cityId", cityId)
                put("targetUid", targetUid)
            }
            val req = Request.Builder()
                .url("https://backend.example/api/city/pub/kick")
                .post(json.toString().toRequestBody(ImApi.json))
                .header("Authorization", "Bearer $token")
                .build()
            // use closes the response after its body is read, and a missing body yields {}.
            ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
        }

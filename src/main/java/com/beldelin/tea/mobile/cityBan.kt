/*
 * Sets or lifts a mute on one city member by POSTing cityId, targetUid and the muted flag as JSON
 * with bearer authorization, returning the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 后台成员管理：禁言/解禁 */
suspend fun cityBanCall(
        token: String,
        cityId: String,
        targetUid: String,
        muted: Boolean
): JSONObject =
        withContext(Dispatchers.IO) {
            val json = JSONObject().apply {
                put("cityId", cityId)
                put("targetUid", targetUid)
                // The flag is sent as a JSON boolean rather than a string, so muted = false
                // becomes "muted": false in the body.
                put("muted", muted)
            }
            val req = Request.Builder()
                .url("https://backend.example/api/city/pub/ban")
                .post(json.toString().toRequestBody(ImApi.json))
                .header("Authorization", "Bearer $token")
                .build()
            // A null body becomes an empty JSONObject, so callers get {} rather than null.
            ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
        }

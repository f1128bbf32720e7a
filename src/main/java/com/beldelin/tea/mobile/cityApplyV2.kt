/*
 * Posts a request to join a city, carrying an invite code in a JSON body with bearer
 * authorization, and returns the server's reply parsed as JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 申请加入（v2：需要邀请码） */
suspend fun cityApplyV2Call(
        token: String,
        cityId: String,
        inviteCode: String
): JSONObject =
        withContext(Dispatchers.IO) {
            val json = JSONObject().apply {
                put("cityId", cityId)
                put("inviteCode", inviteCode)
            }
            // ImApi.json is passed as the media type of the serialized body.
            val req = Request.Builder()
                .url("https://backend.example/api/city/applyv2")
                .post(json.toString().toRequestBody(ImApi.json))
                .header("Authorization", "Bearer $token")
                .build()
            // execute blocks the thread, which is why the work runs inside withContext on the IO
            // dispatcher; use releases the response once its body is read.
            ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
        }

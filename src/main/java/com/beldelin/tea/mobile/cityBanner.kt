/*
 * Updates a city's banner by POSTing cityId and the banner string as JSON with bearer
 * authorization on the IO dispatcher, then returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun cityBannerCall(token: String, cityId: String, banner: String): JSONObject =
        withContext(Dispatchers.IO) {
            val json = JSONObject().apply {
                put("cityId", cityId)
                // The banner is stored as given, and JSONObject.toString escapes quotes and
                // control characters when the body is serialized.
                put("banner", banner)
            }
            val req = Request.Builder()
                .url("https://backend.example/api/city/banner")
                .post(json.toString().toRequestBody(ImApi.json))
                .header("Authorization", "Bearer $token")
                .build()
            ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
        }

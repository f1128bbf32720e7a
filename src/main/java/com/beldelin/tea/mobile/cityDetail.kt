/*
 * Loads one city's details with a bearer-authorized GET whose path ends in cityId, and returns the
 * body parsed as JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun cityDetailCall(cityId: String, token: String): JSONObject =
        withContext(Dispatchers.IO) {
            val req =
                    Request.Builder()
                            .url("https://backend.example/api/city/$cityId")
                            .header("Authorization", "Bearer $token")
                            .build()
            // An absent body maps to an empty object instead of null.
            ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
        }

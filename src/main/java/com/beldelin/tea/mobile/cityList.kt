/*
 * Fetches the city list with a bearer-authorized GET on the IO dispatcher and returns the response
 * body parsed as a JSON object.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun cityListCall(token: String): JSONObject =
        withContext(Dispatchers.IO) {
            val req =
                    Request.Builder()
                            .url("https://backend.example/api/city/list")
                            .header("Authorization", "Bearer $token")
                            .build()
            // use closes the response even when parsing throws.
            ImApi.client.newCall(req).execute().use {
                JSONObject(it.body?.string() ?: "{}")
            }
        }

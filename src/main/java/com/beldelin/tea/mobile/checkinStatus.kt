/*
 * Sends a bearer-authorized GET for the check-in status and returns the response body parsed as
 * JSON, running the blocking call on the IO dispatcher.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun checkinStatusCall(token: String): JSONObject =
        withContext(Dispatchers.IO) {
            val req =
                    Request.Builder()
                            .url("https://backend.example/api/tea/checkin/status")
                            .header("Authorization", "Bearer $token")
                            .build()
            ImApi.client.newCall(req).execute().use {
                // A null body yields an empty object, while a body that is not JSON makes the
                // constructor throw JSONException.
                JSONObject(it.body?.string() ?: "{}")
            }
        }

/*
 * Fetches the applications for one city with a bearer-authorized GET on the IO dispatcher, passing
 * cityId as a query parameter.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun cityAppliesCall(cityId: String, token: String): JSONObject =
        withContext(Dispatchers.IO) {
            val req =
                    Request.Builder()
                            .url("https://backend.example/api/city/applies?cityId=$cityId")
                            .header("Authorization", "Bearer $token")
                            .build()
            // The body is parsed whatever the HTTP status, a null body gives an empty JSONObject,
            // and use closes the response.
            ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
        }

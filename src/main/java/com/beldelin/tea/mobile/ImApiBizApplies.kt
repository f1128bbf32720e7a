/*
 * Suspending GET of the business applications for cityId, returning the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun bizAppliesCall(token: String, cityId: String): JSONObject =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("https://server.example/api/city/biz/applies?cityId=$cityId")
            .header("Authorization", "Bearer $token")
            .build()
        // A body-less response parses as an empty object. A non-JSON body makes JSONObject throw
        // JSONException.
        ImApi.client.newCall(req).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
    }

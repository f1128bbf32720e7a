/*
 * Fetches the member list for one city with a bearer-token GET on the IO dispatcher and returns
 * the reply parsed as a JSON object.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun cityMembersCall(cityId: String, token: String): JSONObject =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("https://server.example/api/city/members?cityId=$cityId")
            .header("Authorization", "Bearer $token")
            .build()
        // use closes the response once its body is read, and a null body yields an empty object.
        ImApi.client.newCall(req).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
    }

/*
 * Fetches the rooms listed for a city with a bearer-token GET and hands back the parsed JSON
 * reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Switches to the IO dispatcher so the blocking execute call does not run on the caller's thread.
 */
internal suspend fun cityRoomsCall(cityId: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://server.example/api/city/rooms?cityId=$cityId")
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

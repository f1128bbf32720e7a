/*
 * Fetches the user's diamonds with a bearer-token GET on the IO dispatcher, returning the parsed
 * body, or an empty object if none.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun diamondsCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder().url("https://api.example/api/user/diamonds").header("Authorization", "Bearer $token").build()
    ImApi.client.newCall(req).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
  }

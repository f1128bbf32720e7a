/*
 * Reads a city's election status with a bearer-token GET on the IO dispatcher, passing cityId
 * URI-encoded in the query, and returns the parsed body.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Parameter order is cityId, then token.
 */
internal suspend fun elecStatusCall(cityId: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder().url("https://api.example/api/city/election/status?cityId=" + Uri.encode(cityId)).header("Authorization", "Bearer $token").build()
    ImApi.client.newCall(req).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
  }

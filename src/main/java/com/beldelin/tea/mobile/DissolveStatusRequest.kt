/*
 * Reads a city's dissolve status with a bearer-token GET on the IO dispatcher and returns the
 * parsed reply.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun dissolveStatusCall(cityId: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    // Uri.encode escapes cityId so characters such as & or = stay inside the query value.
    val req = Request.Builder()
      .url("https://api.example/api/city/dissolve/status?cityId=" + Uri.encode(cityId))
      .header("Authorization", "Bearer $token")
      .build()
    ImApi.client.newCall(req).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
  }

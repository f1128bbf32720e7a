/*
 * Cancels a city dissolve vote: POSTs the voteId as JSON with the bearer token on the IO
 * dispatcher and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun dissolveCancelCall(token: String, voteId: String): JSONObject = withContext(Dispatchers.IO) {
    val b = JSONObject(); b.put("voteId", voteId)
    val req = Request.Builder().url("https://api.example/api/city/dissolve/cancel")
      .post(b.toString().toRequestBody(ImApi.json))
      .header("Authorization", "Bearer $token")
      .build()
    // Every HTTP status is parsed the same way; a body that is not JSON makes the JSONObject
    // constructor throw JSONException.
    ImApi.client.newCall(req).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
  }

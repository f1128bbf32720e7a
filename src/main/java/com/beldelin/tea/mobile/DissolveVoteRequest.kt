/*
 * Casts a ballot in a dissolve vote: POSTs voteId and option as JSON with the bearer token on the
 * IO dispatcher and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun dissolveVoteCall(
  token: String,
  voteId: String,
  option: String
): JSONObject = withContext(Dispatchers.IO) {
    val b = JSONObject()
    b.put("voteId", voteId)
    // option is sent exactly as given, with no check here.
    b.put("option", option)
    val req = Request.Builder().url("https://api.example/api/city/dissolve/vote")
      .post(b.toString().toRequestBody(ImApi.json))
      .header("Authorization", "Bearer $token")
      .build()
    ImApi.client.newCall(req).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
  }

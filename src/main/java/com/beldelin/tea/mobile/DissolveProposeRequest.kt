/*
 * Proposes dissolving a city: POSTs the cityId as JSON with the bearer token on the IO dispatcher
 * and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * withContext runs the blocking execute on an IO thread, keeping it off the calling coroutine's
 * thread.
 */
internal suspend fun dissolveProposeCall(token: String, cityId: String): JSONObject = withContext(Dispatchers.IO) {
    val b = JSONObject(); b.put("cityId", cityId)
    val req = Request.Builder().url("https://api.example/api/city/dissolve/propose")
      .post(b.toString().toRequestBody(ImApi.json))
      .header("Authorization", "Bearer $token")
      .build()
    ImApi.client.newCall(req).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
  }

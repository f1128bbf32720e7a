/*
 * Dissolves an IM channel, identified by id and numeric type, via a bearer-token JSON POST on the
 * IO dispatcher, returning the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun dissolveGroupCall(
  token: String,
  channelId: String,
  channelType: Int
): JSONObject = withContext(Dispatchers.IO) {
    val b = JSONObject()
    b.put("channelId", channelId)
    b.put("channelType", channelType)
    val req = Request.Builder().url("https://api.example/api/im/channel/dissolve")
      .post(b.toString().toRequestBody(ImApi.json))
      .header("Authorization", "Bearer $token")
      .build()
    // use closes the response even when parsing throws; a missing body yields an empty object.
    ImApi.client.newCall(req).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
  }

/*
 * Posts the meeting id as JSON to the meeting-join endpoint with a bearer token, and returns the
 * parsed reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun meetingJoinCall(token: String, meetingId: String): org.json.JSONObject {
  val json = org.json.JSONObject().apply { put("meetingId", meetingId) }
  val req = Request.Builder()
    .url("https://backend.example/api/meeting/join")
    .post(json.toString().toRequestBody(ImApi.json))
    .header("Authorization", "Bearer $token")
    .build()
  // The status isn't checked, so error bodies are parsed like successful ones.
  return ImApi.client.newCall(req).execute().use { resp ->
    org.json.JSONObject(resp.body?.string() ?: "{}")
  }
}

/*
 * Posts the meeting id as JSON to the meeting-leave endpoint with a bearer token, and returns the
 * parsed reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun meetingLeaveCall(token: String, meetingId: String): org.json.JSONObject {
  val json = org.json.JSONObject().apply { put("meetingId", meetingId) }
  val req = Request.Builder()
    .url("https://backend.example/api/meeting/leave")
    .post(json.toString().toRequestBody(ImApi.json))
    .header("Authorization", "Bearer $token")
    .build()
  // A body that isn't JSON makes the JSONObject constructor throw JSONException.
  return ImApi.client.newCall(req).execute().use { resp ->
    org.json.JSONObject(resp.body?.string() ?: "{}")
  }
}

/*
 * Posts the meeting id as JSON to the meeting-end endpoint with a bearer token, and returns the
 * parsed reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun meetingEndCall(token: String, meetingId: String): org.json.JSONObject {
  val json = org.json.JSONObject().apply { put("meetingId", meetingId) }
  val req = Request.Builder()
    .url("https://backend.example/api/meeting/end")
    .post(json.toString().toRequestBody(ImApi.json))
    .header("Authorization", "Bearer $token")
    .build()
  // use closes the response once it is read, and a null body gives an empty object.
  return ImApi.client.newCall(req).execute().use { resp ->
    org.json.JSONObject(resp.body?.string() ?: "{}")
  }
}

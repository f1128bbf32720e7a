/*
 * Sends the title as JSON to the meeting-create endpoint with a bearer token, and returns the
 * reply parsed as JSON.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun meetingCreateCall(token: String, title: String): org.json.JSONObject {
  val json = org.json.JSONObject().apply { put("title", title) }
  val req = Request.Builder()
    .url("https://backend.example/api/meeting/create")
    .post(json.toString().toRequestBody(ImApi.json))
    .header("Authorization", "Bearer $token")
    .build()
  // The HTTP status isn't checked, and a null body yields an empty object.
  return ImApi.client.newCall(req).execute().use { resp ->
    org.json.JSONObject(resp.body?.string() ?: "{}")
  }
}

/*
 * GETs the meeting-info endpoint for one meeting id with the bearer token, and returns the reply
 * as JSON.
 */
package com.beldelin.tea.mobile

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun meetingInfoCall(meetingId: String, token: String): org.json.JSONObject {
  val req = Request.Builder().url("https://backend.example/api/meeting/info".toHttpUrl().newBuilder().addQueryParameter("meetingId", meetingId).build()).header("Authorization", "Bearer $token").build()
  // A null body yields an empty object.
  return ImApi.client.newCall(req).execute().use { resp ->
    org.json.JSONObject(resp.body?.string() ?: "{}")
  }
}

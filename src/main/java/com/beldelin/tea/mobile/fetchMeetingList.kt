/*
 * GETs the meeting-list endpoint, filtered by the status query parameter, and returns the reply as
 * JSON.
 */
package com.beldelin.tea.mobile

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun meetingListCall(status: String, token: String): org.json.JSONObject {
  // addQueryParameter percent-encodes status.
  val req = Request.Builder().url("https://backend.example/api/meeting/list".toHttpUrl().newBuilder().addQueryParameter("status", status).build()).header("Authorization", "Bearer $token").build()
  return ImApi.client.newCall(req).execute().use { resp ->
    org.json.JSONObject(resp.body?.string() ?: "{}")
  }
}

/*
 * GETs the meeting by-no endpoint with the bearer token and returns the reply as JSON.
 */
package com.beldelin.tea.mobile

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun meetingByNoCall(no: String, token: String): org.json.JSONObject {
  // addQueryParameter percent-encodes the number into the URL.
  val req = Request.Builder().url("https://backend.example/api/meeting/by-no".toHttpUrl().newBuilder().addQueryParameter("no", no).build()).header("Authorization", "Bearer $token").build()
  return ImApi.client.newCall(req).execute().use { resp ->
    org.json.JSONObject(resp.body?.string() ?: "{}")
  }
}

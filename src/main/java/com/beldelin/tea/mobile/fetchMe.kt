/*
 * GETs the auth/me endpoint with the bearer token and returns its body as JSON, or an empty object
 * when the body is null.
 */
package com.beldelin.tea.mobile

import okhttp3.Request

internal suspend fun meCall(token: String): org.json.JSONObject {
  val req = Request.Builder().url("https://backend.example/api/auth/me").header("Authorization", "Bearer $token").build()
  return ImApi.client.newCall(req).execute().use { resp ->
    org.json.JSONObject(resp.body?.string() ?: "{}")
  }
}

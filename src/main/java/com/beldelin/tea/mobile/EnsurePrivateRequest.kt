/*
 * POSTs peerUid as JSON with the bearer token to the ensure-private channel endpoint on the IO
 * dispatcher and returns the parsed reply; a second helper passes an activity's token to
 * ImApi.ensurePrivate.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ensurePrivateCall(peerUid: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    val b = JSONObject().put("peerUid", peerUid)
    val req = Request.Builder().url("https://api.example/api/im/channels/ensure-private")
      .post(b.toString().toRequestBody(ImApi.json))
      .header("Authorization", "Bearer $token")
      .build()
    ImApi.client.newCall(req).execute().use { r -> JSONObject(r.body?.string() ?: "{}") }
  }

/**
 * The argument order flips here: token comes first, unlike ensurePrivateCall, which takes peerUid
 * first.
 */
internal suspend fun ensurePrivateRequest(activity: MCommunityActivity, uid: String) =
        ImApi.ensurePrivate(activity.token(), uid)

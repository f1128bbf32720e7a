/*
 * Posts an industry name as a JSON body with a bearer token and returns the reply as a JSONObject,
 * doing the blocking call on the IO dispatcher.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/tea/news/fetch with { industry } */
suspend fun newsFetchCall(industry: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    // For example, industry "tea" gives {"industry":"tea"}; ImApi.json supplies the media type for
    // this body.
    val body = JSONObject().put("industry", industry)
    val req = Request.Builder()
        .url("https://backend.example/api/tea/news/fetch")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

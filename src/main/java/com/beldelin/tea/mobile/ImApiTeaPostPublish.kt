/*
 * Publishes a new post with its text, visibility scope and image list, and returns the server's
 * parsed JSON reply. The signature and public key are attached only when they are given.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun teaPostPublishCall(
    token: String,
    content: String,
    scope: String,
    images: List<String>,
    sig: String,
    pubKey: String
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("content", content)
        .put("scope", scope)
        .put("images", JSONArray(images))
    // A blank sig or pubKey leaves that key out entirely, so an unsigned post sends just content,
    // scope and images.
    if (sig.isNotBlank()) body.put("sig", sig)
    if (pubKey.isNotBlank()) body.put("pubKey", pubKey)
    val req = Request.Builder().url("https://api.example/api/tea/posts").post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token").build()
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}

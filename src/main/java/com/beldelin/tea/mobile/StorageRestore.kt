/*
 * Sends the given mnemonic in a JSON POST to the storage restore endpoint, authenticated by a
 * bearer token, and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun storageRestoreCall(token: String, mnemonic: String): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
    // JSONObject escapes the value when serialized; for mnemonic a b the body is {"mnemonic":"a
    // b"}.
    body.put("mnemonic", mnemonic)
    val req = Request.Builder()
        .url("https://service.example/api/tea/storage/restore")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { res -> JSONObject(res.body?.string() ?: "{}") }
}

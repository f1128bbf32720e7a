/*
 * Posts an empty JSON object to the storage mnemonic endpoint with a bearer token and returns the
 * reply as a JSON object.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun storageMnemonicCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://service.example/api/tea/storage/mnemonic")
        .post(JSONObject().toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // use closes the response once the body is read; a body that is not valid JSON makes the
    // JSONObject constructor throw to the caller.
    ImApi.client.newCall(req).execute().use { res -> JSONObject(res.body?.string() ?: "{}") }
}

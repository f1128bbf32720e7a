/*
 * Sends an authenticated POST to the storage mnemonic reset endpoint on the IO dispatcher and
 * returns the parsed JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun storageMnemonicResetCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://service.example/api/tea/storage/mnemonic/reset")
        .post(JSONObject().toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // A missing body falls back to {}, giving an empty JSONObject rather than null.
    ImApi.client.newCall(req).execute().use { res -> JSONObject(res.body?.string() ?: "{}") }
}

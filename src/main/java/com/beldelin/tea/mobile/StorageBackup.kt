/*
 * Posts an empty JSON object with a bearer token to the storage backup endpoint on the IO
 * dispatcher and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun storageBackupCall(token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://service.example/api/tea/storage/backup")
        .post(JSONObject().toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // The status code is not checked, so error replies are parsed too; a null body yields an empty
    // JSONObject.
    ImApi.client.newCall(req).execute().use { res -> JSONObject(res.body?.string() ?: "{}") }
}

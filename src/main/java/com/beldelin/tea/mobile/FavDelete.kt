/*
 * Deletes one favorite by id on the IO dispatcher and returns the server's reply parsed as JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** DELETE /api/im/favorites/{id}. */
suspend fun favDeleteCall(id: String, token: String): org.json.JSONObject = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("https://api.chat-service.example/api/im/favorites/$id")
        .delete()
        .header("Authorization", "Bearer $token")
        .build()

    // use closes the response after reading, and a null body falls back to an empty object; the
    // status code is never checked.
    ImApi.client.newCall(request).execute().use { response ->
        org.json.JSONObject(response.body?.string() ?: "{}")
    }
}

/*
 * Posts the old and new password as JSON with a bearer token and returns the parsed reply, moving
 * to the IO dispatcher because execute blocks the thread.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun resetPasswordCall(token: String, oldPassword: String, newPassword: String): JSONObject =
    withContext(Dispatchers.IO) {
        val json = JSONObject().apply {
            put("oldPassword", oldPassword)
            put("newPassword", newPassword)
        }
        val request = Request.Builder()
            .url("https://api.service.example/api/auth/reset-password")
            .post(json.toString().toRequestBody(ImApi.json))
            .header("Authorization", "Bearer $token")
            .build()
        // The status code is not checked; a null body becomes an empty object, and use closes the
        // response even when parsing throws.
        ImApi.client.newCall(request).execute().use { response ->
            JSONObject(response.body?.string() ?: "{}")
        }
    }

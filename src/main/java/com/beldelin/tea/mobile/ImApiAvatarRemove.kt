/*
 * Deletes the user's avatar with an authorized DELETE that has no body, and returns the parsed
 * reply, or an empty object if the body is null.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

internal suspend fun avatarRemoveCall(token: String): JSONObject {
    val request = Request.Builder()
        .url("https://api.service.example/api/user/avatar")
        .delete()
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(request).execute().use {
        JSONObject(it.body?.string() ?: "{}")
    }
}

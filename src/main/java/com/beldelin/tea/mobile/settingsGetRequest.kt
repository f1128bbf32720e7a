/*
 * Fetches settings with a bearer-token GET and parses the body, falling back to an empty object
 * when there is none.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

internal fun settingsGetCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://im-backend.example/api/settings")
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { resp ->
        val t = resp.body?.string() ?: "{}"
        return JSONObject(t)
    }
}

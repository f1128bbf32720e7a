package com.beldelin.tea.mobile

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

/** GET /api/im/users?q= (empty q lists all); replies data.users. */
internal fun usersCall(token: String, q: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.service.example/api/im/users?q=" + URLEncoder.encode(q, "UTF-8"))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

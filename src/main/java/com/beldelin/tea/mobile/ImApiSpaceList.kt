package com.beldelin.tea.mobile

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

/** GET /api/space/list?tab= on the host spaceAbsUrl completes relative entries with. */
internal fun spaceListCall(token: String, tab: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.host.example/api/space/list?tab=" + URLEncoder.encode(tab, "UTF-8"))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

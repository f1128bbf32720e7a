package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/version/check, no token; replies data {latestVersion, apkUrl, hasUpdate}. */
internal fun versionCheckCall(): JSONObject {
    val req = Request.Builder()
        .url("https://app.example/api/version/check")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** QQ 网页授权 GET /api/auth/qq/authorize-mobile → {authUrl,state}，未登录，不带 token */
internal fun qqAuthorizeMobileCall(): JSONObject {
    val req = Request.Builder()
        .url("https://api.service.example/api/auth/qq/authorize-mobile")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

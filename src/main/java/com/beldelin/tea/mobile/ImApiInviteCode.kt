package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** 城市邀请码 GET /api/city/invite-code?cityId= → data.code */
internal fun inviteCodeCall(token: String, cityId: String): JSONObject {
    val req = Request.Builder()
        .url("https://backend.example/api/city/invite-code?cityId=${android.net.Uri.encode(cityId)}")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

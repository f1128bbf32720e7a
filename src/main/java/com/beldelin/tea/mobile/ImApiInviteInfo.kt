package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** 邀请码信息 GET /api/auth/invite-info?code= → data.inviter，未登录，不带 token */
internal fun inviteInfoCall(code: String): JSONObject {
    val req = Request.Builder()
        .url("https://backend.example/api/auth/invite-info?code=${android.net.Uri.encode(code)}")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

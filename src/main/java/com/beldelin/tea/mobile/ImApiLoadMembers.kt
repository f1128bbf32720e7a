package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** 群成员列表 GET /api/im/channels/:channelId/members?channelType= */
internal fun loadMembersCall(token: String, channelId: String, channelType: Int): JSONObject {
    val req = Request.Builder()
        .url("https://im-backend.example/api/im/channels/${android.net.Uri.encode(channelId)}/members?channelType=$channelType")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/im/channels/{id}/unread?channelType=; returns data.unread, 0 when absent. */
internal fun unreadCall(token: String, id: String, channelType: Int): Int {
    val req = Request.Builder()
        .url("https://im-backend.example/api/im/channels/${android.net.Uri.encode(id)}/unread?channelType=$channelType")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use {
        JSONObject(it.body?.string() ?: "{}").optJSONObject("data")?.optInt("unread", 0) ?: 0
    }
}

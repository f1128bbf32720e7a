/*
 * Returns only the announcement text for a group, not the whole reply.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import org.json.JSONObject

/** GET /api/im/channels/{groupId}/announcement：群公告正文（data.content，setAnnouncement 写入的字段），无则空串。 */
internal fun groupAnnouncementCall(token: String, groupId: String): String {
    val req = Request.Builder()
        .url("https://im-backend.example/api/im/channels/" + Uri.encode(groupId) + "/announcement")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use {
        // If data is absent, optJSONObject gives null and the elvis falls back to "". optString
        // also gives "" when content is missing.
        JSONObject(it.body?.string() ?: "{}").optJSONObject("data")?.optString("content") ?: ""
    }
}

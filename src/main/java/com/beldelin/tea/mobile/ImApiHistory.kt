/*
 * Builds the history query from channelId, channelType and startSeq, and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import org.json.JSONObject

/** GET /api/im/messages/history：频道从 startSeq 起的消息，data.messages。 */
internal fun historyCall(token: String, channelId: String, channelType: Int, startSeq: Int): JSONObject {
    val req = Request.Builder()
        .url("https://api.service.example/api/im/messages/history?channelId=" + Uri.encode(channelId) +
            "&channelType=$channelType&startSeq=$startSeq")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

/*
 * Builds a call "end" message for the current callId and sends it raw on the activity's channel
 * through ImApi.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

// 结束通话（发送 call end）
internal suspend fun CallActivity.endCallRequest(): JSONObject {
    val msg = JSONObject().apply {
        put("kind", "call")
        put("action", "end")
        put("callId", callId)
    }
    return ImApi.sendRaw(token, channelId, 4, 1, msg)
}

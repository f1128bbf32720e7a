/*
 * Sends a call ring message with callId, the video flag and the first eight characters of myUid as
 * authorName.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

// 呼び出し(ring)メッセージ送信
internal suspend fun CallActivity.sendRingSignal(): JSONObject = ImApi.sendRaw(token, channelId, 4, 1,
    JSONObject().apply {
        put("kind", "call"); put("action", "ring"); put("callId", callId)
        put("video", video); put("authorName", myUid.take(8))
    })

/*
 * Sends a call end message carrying callId to channelId through ImApi.sendRaw.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

// 通話終了(end)メッセージ送信
internal suspend fun CallActivity.sendEndSignal(): JSONObject = ImApi.sendRaw(token, channelId, 4, 1,
    JSONObject().apply {
        put("kind", "call"); put("action", "end"); put("callId", callId)
    })

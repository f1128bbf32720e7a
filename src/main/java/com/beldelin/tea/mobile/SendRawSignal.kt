package com.beldelin.tea.mobile

import org.json.JSONObject

// シグナルメッセージ送信
internal suspend fun CallActivity.sendRawSignal(payload: JSONObject): JSONObject =
    ImApi.sendRaw(token, channelId, 4, 1, payload)

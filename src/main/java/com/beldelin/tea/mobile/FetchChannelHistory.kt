package com.beldelin.tea.mobile

import org.json.JSONObject

// メッセージ履歴取得
internal suspend fun CallActivity.fetchChannelHistory(): JSONObject =
    ImApi.history(token, channelId, 4, 0)

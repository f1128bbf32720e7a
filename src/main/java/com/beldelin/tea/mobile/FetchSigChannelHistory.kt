package com.beldelin.tea.mobile

import org.json.JSONObject

// シグナル用チャンネルのメッセージ履歴取得
internal suspend fun CallActivity.fetchSigChannelHistory(): JSONObject =
    ImApi.history(token, sigChannelId, 4, 0)

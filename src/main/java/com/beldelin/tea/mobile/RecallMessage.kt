/*
 * Recalls a message in the current channel, reloading history on success or toasting on failure.
 */
package com.beldelin.tea.mobile

internal suspend fun MessageActivity.recallMessage(msg: MessageActivity.Msg) {
    runCatching { ImApi.recall(token, msg.id, channelId, channelType) }
        .onSuccess { loadHistory() }
        .onFailure { toast("撤回失败") }
}

/*
 * Sends a red packet to the current channel through ImApi. It toasts the server's error or a
 * fallback on failure, and reloads history only when success is true.
 */
package com.beldelin.tea.mobile

internal suspend fun MessageActivity.sendRedPacketNow(total: Int, count: Int, mode: String, note: String) {
    runCatching { ImApi.sendRedPacket(token, channelId, channelType, total, count, mode, note) }
        .onSuccess {
            if (it.optBoolean("success", false)) { toast("已发出红包"); loadHistory() }
            else toast(it.optString("error", "发红包失败"))
        }
        .onFailure { toast("发红包失败") }
}

/*
 * Asks the server for a private channel with uid and opens it, or shows a toast when no channel id
 * comes back.
 */
package com.beldelin.tea.mobile

internal suspend fun HomeActivity.openPrivateChat(name: String, uid: String) {
    // A thrown request becomes null, so it ends in the toast branch, just like a blank id.
    val resp = runCatching { ImApi.ensurePrivate(token, uid) }.getOrNull()
    val channelId = resp?.optJSONObject("data")?.optJSONObject("channel")?.optString("id").orEmpty()
    if (channelId.isNotBlank()) {
        openChatActivity(channelId, 4, name, uid)
    } else {
        toast("无法发起私聊")
    }
}

/*
 * Requests a private channel with uid on the IO dispatcher, then starts MessageActivity with that
 * channel id, channel type 4, the display name and the peer uid.
 */
package com.beldelin.tea.mobile

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openDirectChat(
        act: MCommunityActivity,
        disp: String,
        uid: String,
        activity: MCommunityActivity
) {
    // Any exception becomes null, so the chat screen still opens.
    val r =
            runCatching {
                        withContext(Dispatchers.IO) { ensurePrivateRequest(activity, uid) }
                    }
                    .getOrNull()
    val channel = r?.optJSONObject("data")?.optJSONObject("channel")
    // A missing or blank id yields an empty channelId.
    val chId = channel?.optString("id")?.ifBlank { null } ?: ""
    act.startActivity(
            Intent(act, MessageActivity::class.java)
                    .putExtra("channelId", chId)
                    .putExtra("channelType", 4)
                    .putExtra("channelName", disp)
                    .putExtra("peerUid", uid)
    )
}

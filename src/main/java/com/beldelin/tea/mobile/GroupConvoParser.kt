/*
 * Turns one channel JSON object into a Convo appended to HomeActivity's list, reading pin state
 * from the activity's pinned set.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

/**
 * 将一条频道 JSON 解析为 Convo 并加入 activity.convos；
 * avatar 为空时改用 avatarUrl，置顶状态取自 getPinnedChannels()。
 */
class GroupConvoParser(
    private val activity: HomeActivity
) : (JSONObject) -> Unit {
    override fun invoke(c: JSONObject) {
        val id = c.optString("id")
        // Missing fields fall back to type 3, empty strings and lastTs 0. peerUid stays empty for
        // channels.
        activity.convos.add(HomeActivity.Convo(
            id = id,
            type = c.optInt("type", 3),
            name = c.optString("name"),
            peerUid = "",
            lastMsg = c.optString("lastMsg"),
            avatar = c.optString("avatar").ifBlank { c.optString("avatarUrl") },
            lastTs = c.optLong("lastTs", 0),
            pinned = activity.getPinnedChannels().contains(id)
        ))
    }
}

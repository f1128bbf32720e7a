/*
 * Turns one private chat JSON object into a Convo appended to HomeActivity's list, checking pin
 * state against getPinnedChannels.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

/**
 * 将一条私聊 JSON 解析为 Convo 并加入 activity.convos；
 * 置顶状态取自 getPinnedChannels()。
 */
class PeerConvoParser(
    private val activity: HomeActivity
) : (JSONObject) -> Unit {
    override fun invoke(c: JSONObject) {
        val id = c.optString("id")
        // Defaults are type 4 and lastTs 0. Unlike channels, avatar has no avatarUrl fallback.
        activity.convos.add(HomeActivity.Convo(
            id = id,
            type = c.optInt("type", 4),
            name = c.optString("name"),
            peerUid = c.optString("peerUid"),
            lastMsg = c.optString("lastMsg"),
            avatar = c.optString("avatar"),
            lastTs = c.optLong("lastTs", 0),
            pinned = activity.getPinnedChannels().contains(id)
        ))
    }
}

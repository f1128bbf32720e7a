/*
 * A function object over the sent gift's JSON, usable wherever a (JSONObject) -> Unit callback is
 * taken.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.launch
import org.json.JSONObject

/** 礼物送出后：提示、播放送礼动画并刷新聊天记录。 */
internal class GiftSentHandler(private val activity: MessageActivity) : (JSONObject) -> Unit {
    override fun invoke(gift: JSONObject) {
        activity.toast("已送出 ${gift.optString("name")}")
        activity.playGiftAnim(gift)
        // The reload runs in activity.scope, so invoke returns without waiting for it.
        activity.scope.launch { activity.loadHistory() }
    }
}

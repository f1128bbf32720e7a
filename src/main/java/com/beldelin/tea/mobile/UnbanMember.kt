/*
 * Calls cityBan with false to lift a ban and toasts the outcome.
 */
package com.beldelin.tea.mobile

internal suspend fun com.beldelin.tea.mobile.MCityActivity.unbanMember(uid: String) {
    val r = kotlin.runCatching { ImApi.cityBan(token, cityId, uid, false) }
    val json = r.getOrNull()
    // No list reload follows, unlike kickMember.
    toast(
        if (json != null && json.optBoolean("success", false)) "已解除禁言"
        else json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"
    )
}

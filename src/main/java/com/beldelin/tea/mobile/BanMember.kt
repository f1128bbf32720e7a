/*
 * Calls ImApi.cityBan for one uid, then toasts success, the returned error, or a fallback.
 */
package com.beldelin.tea.mobile

internal suspend fun MCityActivity.banMember(uid: String) {
    val r = runCatching { ImApi.cityBan(token, cityId, uid, true) }.getOrNull()
    toast(if (r?.optBoolean("success", false) == true) "已禁言" else (r?.optString("error")
        ?: "失败"))
}

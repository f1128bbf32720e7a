/*
 * Posts a dissolve proposal for the city and refreshes the dissolve card on success.
 */
package com.beldelin.tea.mobile

internal suspend fun MessageActivity.dissolveCardPropose(cityId: String) {
    // Exceptions become null, which falls through to the fallback toast.
    val r = runCatching { ImApi.dissolvePropose(token, cityId) }.getOrNull()
    if (r?.optBoolean("success") == true) {
        toast("解散投票已发布到总群")
        refreshDissolveCard()
    } else toast(r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "发起失败")
}

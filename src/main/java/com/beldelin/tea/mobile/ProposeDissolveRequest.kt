/*
 * Proposes dissolving the city. Success calls loadClose; otherwise the server's non-empty error,
 * or a default, is toasted.
 */
package com.beldelin.tea.mobile

internal suspend fun MCityAutonomyActivity.proposeDissolveRequest() {
    val r = try { ImApi.dissolvePropose(token, cityId) } catch (e: Throwable) { null }
    if (r?.optBoolean("success", false) == true) {
        toast("解散投票已发布到总群"); loadClose()
    } else toast(r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "发起失败")
}

/*
 * Submits title and content with cityId; on success it toasts and re-renders autonomy, otherwise
 * it only toasts.
 */
package com.beldelin.tea.mobile

internal suspend fun MCityActivity.regCandidacy(title: String, content: String) {
    val r = runCatching { ImApi.parlCandidacy(token, cityId, title, content) }.getOrNull()
    if (r?.optBoolean("success") == true) run { toast("已发布参选帖并报名"); renderAutonomy() }
    else toast(r?.optString("error", "失败") ?: "失败")
}

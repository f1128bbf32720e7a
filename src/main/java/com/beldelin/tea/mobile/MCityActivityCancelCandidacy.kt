/*
 * Cancels a candidacy by id and re-renders the autonomy view only on success.
 */
package com.beldelin.tea.mobile

// ---------- 常委自治 ----------
internal suspend fun MCityActivity.cancelCandidacy(candidacyId: String) {
    val r = try { ImApi.parlCancelCandidacy(token, candidacyId) } catch (_: Throwable) { null }
    // An empty error string falls back to the default failure text.
    if (r?.optBoolean("success", false) == true) { toast("已取消参选"); renderAutonomy() } else toast(r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "取消失败")
}

/*
 * Rejects an application by calling bizApprove with false and toasts the result; the list is not
 * reloaded here.
 */
package com.beldelin.tea.mobile

internal suspend fun MCityActivity.rejectBizApply(tuid: String) {
    val r = runCatching { ImApi.bizApprove(token, cityId, tuid, false) }.getOrNull()
    toast(if (r?.optBoolean("success", false) == true) "已拒绝" else r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "拒绝失败")
}

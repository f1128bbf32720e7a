/*
 * Starts a vote to remove a city admin and re-renders the autonomy view on success.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

// 发起罢免管理员
internal suspend fun MCityActivity.startRemoval(adminUid: String) {
    // A thrown error becomes null, which gives the fallback toast.
    val r: JSONObject? = runCatching { ImApi.removeAdmin(token, cityId, adminUid) }.getOrNull()
    if (r != null && r.optBoolean("success", false)) { toast("已发起罢免投票"); renderAutonomy() }
    else toast(r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "发起失败")
}

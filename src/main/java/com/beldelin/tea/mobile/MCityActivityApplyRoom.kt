/*
 * Submits a room application by name, reloading rooms only when the server reports success.
 */
package com.beldelin.tea.mobile

// ---------- 房间 ----------
internal suspend fun MCityActivity.applyRoom(n: String) {
    val r = try { ImApi.roomApply(token, cityId, n) } catch (_: Throwable) { null }
    if (r?.optBoolean("success", false) == true) { toast("已申请"); loadRooms() } else toast(r?.optString("error", "失败") ?: "失败")
}

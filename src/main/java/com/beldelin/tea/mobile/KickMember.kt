/*
 * Kicks a member via ImApi, toasts the result and reloads the members.
 */
package com.beldelin.tea.mobile

internal suspend fun com.beldelin.tea.mobile.MCityActivity.kickMember(uid: String) {
    val r = kotlin.runCatching { ImApi.cityKick(token, cityId, uid) }
    val json = r.getOrNull()
    // Empty or missing error text uses the generic failure message.
    toast(
        if (json != null && json.optBoolean("success", false)) "已踢出"
        else json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"
    )
    // The member list is reloaded whatever the outcome.
    loadMembers()
}

/*
 * Applies to join the named group; success reloads groups, while exceptions, null replies or
 * failures show an error toast.
 */
package com.beldelin.tea.mobile

suspend fun MClanActivity.applyOpenGroup(name: String) {
    val r = runCatching { ImApi.famGroupApply(token, name) }.getOrNull()
    if (r?.optBoolean("success", false) == true) {
        toast("已申请，等待成为族长")
        loadGroups()
    } else {
        toast(r?.optString("error", "申请失败") ?: "申请失败")
    }
}

/*
 * Registers a member by generation and name in group gid; success reloads the tree, and failure
 * toasts an error.
 */
package com.beldelin.tea.mobile

suspend fun MClanActivity.registerMember(gen: Int, name: String) {
    val res = runCatching { ImApi.famMemberJoin(token, gid, gen, name) }.getOrNull()
    if (res?.optBoolean("success", false) == true) { toast("已入谱"); loadTree() } else toast(res?.optString("error", "入谱失败") ?: "入谱失败")
}

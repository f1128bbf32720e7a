package com.beldelin.tea.mobile

internal suspend fun MCityActivity.postMenuDelete(pid: String?) {
    // The success toast and reload run only when the server reports success.
    val r = runCatching { ImApi.postDelete(token, pid!!) }.getOrNull()
    if (r?.optBoolean("success", false) != true) {
        toast(r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "删除失败")
        return
    }
    toast("已删除")
    loadPosts()
}

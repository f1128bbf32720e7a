package com.beldelin.tea.mobile

internal suspend fun MCityActivity.postMenuPin(pid: String?) {
    // A null pid or a failed call becomes null here, so the toast shows "失败".
    val r = runCatching { ImApi.cityPostAction(token, pid!!, "pin") }.getOrNull()
    toast(if (r?.optBoolean("success") == true) "已置顶/取消置顶" else (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"))
    loadPosts()
}

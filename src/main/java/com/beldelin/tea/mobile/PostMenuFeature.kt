package com.beldelin.tea.mobile

internal suspend fun MCityActivity.postMenuFeature(pid: String?) {
    // A null pid or a failed call gives null, so the toast shows "失败".
    val r = runCatching { ImApi.cityPostAction(token, pid!!, "feature") }.getOrNull()
    toast(if (r?.optBoolean("success") == true) "已加精/取消加精" else (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"))
    loadPosts()
}

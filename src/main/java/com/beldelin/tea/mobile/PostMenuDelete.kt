package com.beldelin.tea.mobile

internal suspend fun MCityActivity.postMenuDelete(pid: String?) {
    // The result is ignored, so the toast and reload always run, even on failure.
    runCatching { ImApi.postDelete(token, pid!!) }
    toast("已删除")
    loadPosts()
}

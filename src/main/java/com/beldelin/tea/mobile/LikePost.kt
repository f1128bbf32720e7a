package com.beldelin.tea.mobile

suspend fun MCityActivity.likePost(pid: String) {
    // A failed like is ignored; the toast and reload still run.
    runCatching { ImApi.postLike(token, pid) }
    toast("已点赞")
    loadPosts()
}

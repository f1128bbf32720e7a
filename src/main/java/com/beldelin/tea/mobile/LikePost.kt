package com.beldelin.tea.mobile

import org.json.JSONObject

suspend fun MCityActivity.likePost(pid: String) {
    // A failed like is ignored; the toast and reload still run.
    runCatching { ImApi.postLike(token, pid) }
    toast("已点赞")
    loadPosts()
}

internal suspend fun MCityActivity.likePost(post: JSONObject) {
    @Suppress("TooGenericExceptionCaught")
    runCatching { ImApi.postLike(token, post.optString("id")) }
    toast("已点赞"); loadPosts()
}

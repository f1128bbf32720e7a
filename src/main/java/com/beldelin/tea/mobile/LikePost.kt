package com.beldelin.tea.mobile

import org.json.JSONObject

suspend fun MCityActivity.likePost(pid: String) {
    // A failed like shows the server's error or a failure toast; the reload still runs.
    val r = runCatching { ImApi.postLike(token, pid) }.getOrNull()
    toast(if (r?.optBoolean("success", false) == true) "已点赞" else r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "点赞失败")
    loadPosts()
}

internal suspend fun MCityActivity.likePost(post: JSONObject) {
    @Suppress("TooGenericExceptionCaught")
    val r = runCatching { ImApi.postLike(token, post.optString("id")) }.getOrNull()
    toast(if (r?.optBoolean("success", false) == true) "已点赞" else r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "点赞失败")
    loadPosts()
}

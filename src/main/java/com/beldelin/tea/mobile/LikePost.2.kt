package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MCityActivity.likePost(post: JSONObject) {
    @Suppress("TooGenericExceptionCaught")
    runCatching { ImApi.postLike(token, post.optString("id")) }
    toast("已点赞"); loadPosts()
}

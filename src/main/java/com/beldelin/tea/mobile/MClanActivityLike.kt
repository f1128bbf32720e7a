package com.beldelin.tea.mobile

import org.json.JSONObject

/** 点赞：请求失败也照常提示并刷新列表。 */
internal suspend fun MClanActivity.likePost(post: JSONObject) {
    // The reload starts only after the request returns, so the refreshed list can include this
    // like.
    runCatching { ImApi.famLike(token, post.optString("id")) }
    toast("已点赞"); loadPosts()
}

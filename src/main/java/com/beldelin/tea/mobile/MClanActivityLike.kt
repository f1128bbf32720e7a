/*
 * Likes a post by its id and shows the server's verdict.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

/** 点赞：提示结果并刷新列表。 */
internal suspend fun MClanActivity.likePost(post: JSONObject) {
    val r = runCatching { ImApi.famLike(token, post.optString("id")) }.getOrNull()
    // On failure, shows the server's non-empty error text, else a fallback message.
    toast(if (r?.optBoolean("success", false) == true) "已点赞" else r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "点赞失败"); loadPosts()
}

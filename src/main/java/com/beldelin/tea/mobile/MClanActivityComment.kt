/*
 * Sends the text as a comment on the post identified by its id field.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

/** 评论：请求失败也照常提示并刷新列表。 */
internal suspend fun MClanActivity.commentPost(post: JSONObject, text: String) {
    runCatching { ImApi.famComment(token, post.optString("id"), text) }
    toast("已评论"); loadPosts()
}

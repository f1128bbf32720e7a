/*
 * Sends a comment, silently ignoring any failure, then always reloads posts.
 */
package com.beldelin.tea.mobile

suspend fun MCityActivity.commentPost(pid: String, t: String) {
    runCatching { ImApi.postComment(token, pid, t) }
    loadPosts()
}

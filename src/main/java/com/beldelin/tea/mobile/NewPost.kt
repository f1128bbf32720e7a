/*
 * Posts content c to group gid; success toasts and reloads posts, while failure toasts the error.
 */
package com.beldelin.tea.mobile

suspend fun MClanActivity.newPost(c: String) {
    val res = runCatching { ImApi.famNewPost(token, gid, c) }.getOrNull()
    if (res?.optBoolean("success", false) == true) { toast("已发布"); loadPosts() } else toast(res?.optString("error", "发布失败") ?: "发布失败")
}

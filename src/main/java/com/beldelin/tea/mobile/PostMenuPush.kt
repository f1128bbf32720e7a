/*
 * Sends the "push" post action, toasts success or the server's error, and reloads posts either
 * way.
 */
package com.beldelin.tea.mobile

internal suspend fun MCityActivity.postMenuPush(pid: String?) {
    val r = runCatching { ImApi.cityPostAction(token, pid!!, "push") }.getOrNull()
    toast(if (r?.optBoolean("success") == true) "已推送公共社区" else (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"))
    loadPosts()
}

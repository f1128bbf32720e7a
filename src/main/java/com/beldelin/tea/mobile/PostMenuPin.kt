package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MCityActivity.postMenuPin(pid: String?) {
    // A null pid, a failed call or a non-JSONObject reply all become null here, so the toast shows
    // "失败".
    val r = runCatching { ImApi.cityPostAction(token, pid!!, "pin") as JSONObject }.getOrNull()
    toast(if (r?.optBoolean("success") == true) "已置顶/取消置顶" else (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"))
    loadPosts()
}

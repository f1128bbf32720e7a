package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MCityActivity.postMenuFeature(pid: String?) {
    // A null pid, a failed call or a non-object reply gives null, so the toast shows "失败".
    val r = runCatching { ImApi.cityPostAction(token, pid!!, "feature") as JSONObject }.getOrNull()
    toast(if (r?.optBoolean("success") == true) "已加精/取消加精" else (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"))
    loadPosts()
}

package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MCityActivity.proposeDissolveVote() {
    // Any exception or non-object reply gives null and the "失败" toast.
    val r = runCatching { ImApi.dissolvePropose(token, cityId) as JSONObject }.getOrNull()
    toast(if (r?.optBoolean("success") == true) "已发起" else (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"))
    renderAutonomy()
}

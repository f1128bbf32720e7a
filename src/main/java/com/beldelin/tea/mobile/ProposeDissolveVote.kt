package com.beldelin.tea.mobile

internal suspend fun MCityActivity.proposeDissolveVote() {
    // Any exception gives null and the "失败" toast.
    val r = runCatching { ImApi.dissolvePropose(token, cityId) }.getOrNull()
    toast(if (r?.optBoolean("success") == true) "已发起" else (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"))
    renderAutonomy()
}

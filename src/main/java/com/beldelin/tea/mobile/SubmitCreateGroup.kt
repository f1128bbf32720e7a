/*
 * Creates a group from the trimmed name and intro fields, then reloads the channels on success.
 */
package com.beldelin.tea.mobile

import android.widget.EditText

internal suspend fun HomeActivity.submitCreateGroup(eName: EditText, eIntro: EditText) {
    val result = runCatching { ImApi.createGroup(token, eName.text.toString().trim(), eIntro.text.toString().trim()) }.getOrNull()
    // A thrown request or a false success shows the server's error text, or a fallback text when
    // that is empty.
    if (result == null || !result.optBoolean("success", false)) {
        toast(result?.optString("error")?.takeIf { it.isNotEmpty() } ?: "创建失败")
        return
    }
    toast("群聊创建成功")
    runCatching { loadChannels() }
}

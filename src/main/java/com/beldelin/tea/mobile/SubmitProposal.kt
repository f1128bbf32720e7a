package com.beldelin.tea.mobile

import android.widget.EditText

internal suspend fun com.beldelin.tea.mobile.MCityActivity.submitProposal(title: String, contentInput: EditText) {
    val r = kotlin.runCatching {
        // Only the body text is trimmed; title is passed as given.
        ImApi.parlPropose(token, cityId, title, contentInput.text.toString().trim())
    }
    val json = r.getOrNull()
    // The autonomy view is redrawn only after a successful proposal.
    if (json != null && json.optBoolean("success", false)) { toast("提案已发起"); renderAutonomy() }
    else toast(json?.optString("error", "失败") ?: "失败")
}

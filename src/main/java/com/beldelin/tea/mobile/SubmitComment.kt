/*
 * Posts the trimmed text as a comment on p off the main thread, then updates p's local count and
 * redraws the feed.
 */
package com.beldelin.tea.mobile

import android.widget.EditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun submitComment(e: EditText, activity: MCommunityActivity, p: JSONObject) {
    val text = e.text.toString().trim(); if (text.isEmpty()) return
    // Exceptions yield null, which takes the failure branch.
    val r = runCatching { withContext(Dispatchers.IO) { activity.sendComment(p, text) } }.getOrNull()
    if (r != null && r.optBoolean("success")) {
        activity.toast("✅ 已评论")
        p.put("comments", p.optInt("comments", 0) + 1)
        activity.renderFeed()
    } else activity.toast("评论失败")
}

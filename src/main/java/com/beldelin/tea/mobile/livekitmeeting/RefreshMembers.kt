/*
 * Rebuilds the member list: fetches meeting info on the IO dispatcher, prefixes participants that
 * LiveKit reports as active speakers, flags the host row, updates the status count and appends a
 * waiting-room notice. Any thrown error clears the list and leaves a single failure row.
 */
package com.beldelin.tea.mobile.livekitmeeting

import android.graphics.Color
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveKitMeetingActivity.refreshMembers(box: LinearLayout) {
    try {
        val resp = withContext(Dispatchers.IO) { fetchMembers() }
        val data = resp.optJSONObject("data")
        val parts = data?.optJSONArray("participants")
        val hostUid = data?.optString("host_uid") ?: ""
        box.removeAllViews()
        // LiveKit speaking state
        val speaking: Set<String> = try {
            room?.activeSpeakers?.map { it.identity?.value ?: "" }?.toSet() ?: emptySet()
        } catch (_: Throwable) { emptySet() }
        if (parts != null) {
            for (i in 0 until parts.length()) {
                val p = parts.getJSONObject(i)
                val uid = p.optString("user_uid")
                // With no nickname the uid is shown, cut to 8 chars, so a 12-char uid shows only
                // its first 8.
                val name = p.optString("nickname").ifEmpty { if (uid.length > 8) uid.take(8) else uid }
                val isSpeaking = speaking.contains(uid)
                val display = if (isSpeaking) "🔊 $name" else name
                box.addView(row(display, uid == hostUid))
            }
        }
        if (box.childCount == 0) box.addView(row("暂无成员", false))
        // Counted before the waiting-room label is added, so that label never adds to the count.
        statusTv.text = "成员 ${box.childCount}"
        val waiting = data?.optJSONArray("waitingList")
        val wc = waiting?.length() ?: 0
        if (wc > 0) box.addView(label("等候室 ${wc} 人", 13, Color.parseColor("#E8A33D"), false))
    } catch (_: Throwable) {
        box.removeAllViews()
        box.addView(row("加载失败", false))
    }
}

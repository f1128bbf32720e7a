/*
 * Builds a candidacy-vote card from a candidacy JSON object and sends it to the given channel. It
 * then toasts the chosen destination label on success, or a failure message.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MCityActivity.forwardCandidacy(
    labels: Array<String>,
    w: Int,
    c: JSONObject,
    channelId: String
) {
    val payload = JSONObject().apply {
        put("kind", "candidacy-vote")
        put("candidacyId", c.optString("id"))
        put(
            "title",
            "${c.optString("nickname")}：「${c.optString("title").ifBlank { "竞选社区代表" }}」"
        )
        put("yes", c.optInt("yes"))
        put("no", c.optInt("no"))
        put("myOption", c.optString("myOption"))
    }
    // Any exception becomes null, which the check below treats as failure.
    val r = runCatching {
        ImApi.sendRaw(
            token,
            channelId,
            4,
            1,
            payload
        )
    }.getOrNull()
    // w must be a valid index into labels; it names the destination shown.
    if (r?.optBoolean("success", false) == true) toast("已转发到 " + labels[w] + "（卡片可投票）")
    else toast("转发失败")
}

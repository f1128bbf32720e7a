package com.beldelin.tea.mobile

// Votes for a candidate and reloads the history on success
suspend fun MessageActivity.groupVoteBody(candId: String, opt: String) {
            val res = runCatching { ImApi.parlRepVote(token, candId, opt) }.getOrNull()
            // History reloads only on success; a failed call shows the error text.
            if (res?.optBoolean("success") == true) { toast("已投票"); loadHistory() }
            else toast(res?.optString("error")?.takeIf { it.isNotEmpty() } ?: "投票失败")
        }

package com.beldelin.tea.mobile

// Looks up the open dissolve vote of the city and casts the given option
suspend fun MessageActivity.dissolveVoteBody(cityId: String, option: String) {
            val statusRes = runCatching { ImApi.dissolveStatus(token, cityId) }
            // Stops without a toast when the status call fails or the response has no data.vote
            // object.
            val voteId = statusRes.getOrNull()?.optJSONObject("data")?.optJSONObject("vote")?.optString("id") ?: return
            val res = runCatching { ImApi.dissolveVote(token, voteId, option) }.getOrNull()
            // A missing or false success field counts as failure.
            if (res?.optBoolean("success") == true) {
                toast("已投票")
                refreshDissolveCard()
            } else {
                toast(res?.optString("error")?.takeIf { it.isNotEmpty() } ?: "投票失败")
            }
        }

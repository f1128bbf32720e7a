/*
 * Casts option in the city's current dissolve vote, with the vote id read from the status call. A
 * thrown exception from either call is treated as a null reply and ends in a toast.
 */
package com.beldelin.tea.mobile

internal suspend fun MCityAutonomyActivity.doDissolveVoteRequest(option: String) {
    val st = try { ImApi.dissolveStatus(token, cityId) } catch (e: Throwable) { null }
    val voteId = st?.optJSONObject("data")?.optJSONObject("vote")?.optString("id") ?: run {
        toast("当前无可投票项"); return
    }
    val r = try { ImApi.dissolveVote(token, voteId, option) } catch (e: Throwable) { null }
    if (r?.optBoolean("success", false) == true) { toast("已投票"); loadClose() }
    else toast(r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "投票失败")
}

/*
 * Cancels the city's current dissolve vote. It fetches the status to get the vote id, cancels by
 * that id, and calls loadClose only when the reply's success is true.
 */
package com.beldelin.tea.mobile

internal suspend fun MCityAutonomyActivity.cancelDissolveRequest() {
    val st = try { ImApi.dissolveStatus(token, cityId) } catch (e: Throwable) { null }
    val voteId = st?.optJSONObject("data")?.optJSONObject("vote")?.optString("id") ?: run {
        toast("当前无可取消投票"); return
    }
    val r = try { ImApi.dissolveCancel(token, voteId) } catch (e: Throwable) { null }
    if (r?.optBoolean("success", false) == true) { toast("已取消解散投票"); loadClose() }
    else toast(r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "取消失败")
}

package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MCityAutonomyActivity.elecActionRequest(action: String) {
    val body = JSONObject()
    val st = try { ImApi.elecStatus(token, cityId) } catch (e: Throwable) { null }
    // A missing election becomes an empty object, so the candidate lookup yields null rather than
    // throwing.
    val election = st?.optJSONObject("data")?.optJSONObject("election") ?: JSONObject()
    election.optString("id")
    // every action except "apply" targets the first listed candidate
    if (action != "apply") {
        val candidates = election.optJSONArray("candidates")
        val target = candidates?.optJSONObject(0)
        body.put("candidateUid", target?.optString("uid") ?: "")
    }
    val r = try { ImApi.election(token, cityId, action, body) } catch (e: Throwable) { null }
    // A missing error key uses the per-action default, and the elvis covers a call that threw.
    if (r?.optBoolean("success", false) == true) {
        toast("$action 成功"); loadElec()
    } else toast(r?.optString("error", "$action 失败") ?: "$action 失败")
}

/*
 * Runs an election action for the city. It reads the election from elecStatus and, for any action
 * but apply, adds the candidate's uid to the body. It then posts the request and calls loadElec on
 * success. A missing status or election becomes an empty object, so the request is still sent.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MCityAutonomyActivity.elecActionRequest(action: String) {
    val body = JSONObject()
    val st = try { ImApi.elecStatus(token, cityId) } catch (e: Throwable) { null }
    val election = st?.optJSONObject("data")?.optJSONObject("election") ?: JSONObject()
    election.optString("id")
    // every action except "apply" targets a candidate: the one picked when several are listed
    if (action != "apply") {
        val candidates = election.optJSONArray("candidates")
        // With 0 or 1 candidates, index 0 is used without a dialog. With none, optJSONObject(0) is
        // null and candidateUid goes out as an empty string. Cancelling the dialog returns before
        // any request is sent.
        val i = if ((candidates?.length() ?: 0) > 1) pickCandidate(candidates!!) ?: return else 0
        val target = candidates?.optJSONObject(i)
        body.put("candidateUid", target?.optString("uid") ?: "")
    }
    val r = try { ImApi.election(token, cityId, action, body) } catch (e: Throwable) { null }
    if (r?.optBoolean("success", false) == true) {
        toast("$action 成功"); loadElec()
    } else toast(r?.optString("error", "$action 失败") ?: "$action 失败")
}

/** Asks which candidate to support or vote for; null when the dialog is cancelled. */
private suspend fun MCityAutonomyActivity.pickCandidate(cs: JSONArray): Int? = suspendCancellableCoroutine { k ->
    val names = Array(cs.length()) { cs.optJSONObject(it)?.optString("name") ?: "" }
    AlertDialog.Builder(this).setTitle("选择候选人").setItems(names) { _, w -> k.resume(w) }
        .setOnCancelListener { k.resume(null) }.show()
}

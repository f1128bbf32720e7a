/*
 * Turns group-wide muting on or off with a single blocking POST.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/im/groups/{groupId}/mute-all {muted}。 */
internal fun groupMuteAllCall(token: String, groupId: String, muted: Boolean): JSONObject {
    // muted is sent as a JSON boolean, so this one call both mutes (true) and unmutes (false).
    val body = JSONObject()
        .put("muted", muted)
    val req = Request.Builder()
        .url("https://backend.example/api/im/groups/" + Uri.encode(groupId) + "/mute-all")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

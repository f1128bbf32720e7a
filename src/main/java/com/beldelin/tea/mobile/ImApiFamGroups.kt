/*
 * Blocking GET of the caller's family groups. No parameters are sent, so the bearer token alone
 * selects the user.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import org.json.JSONObject

/** GET /api/tea/family/groups：我的家族群，data.groups。 */
internal fun famGroupsCall(token: String): JSONObject {
    val req = Request.Builder()
        .url("https://api.example/api/tea/family/groups")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}

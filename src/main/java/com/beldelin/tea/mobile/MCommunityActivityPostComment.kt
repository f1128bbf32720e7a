/*
 * Sends comment t for the post's "id" and returns the JSON reply.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MCommunityActivity.postComment(p: JSONObject, t: String): JSONObject =
    ImApi.teaPostComment(token(), p.optString("id"), t)

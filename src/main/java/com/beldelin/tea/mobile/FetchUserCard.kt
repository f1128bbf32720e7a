/*
 * Loads a user card through ImApi.userCard, sending null instead of a blank token.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun fetchUserCard(activity: MCommunityActivity, uid: String) =
        ImApi.userCard(activity.token().ifBlank { null }, uid)

internal suspend fun MessageActivity.fetchMemberCard(uid: String): JSONObject {
    return ImApi.userCard(if (token.isNotBlank()) token else null, uid)
}

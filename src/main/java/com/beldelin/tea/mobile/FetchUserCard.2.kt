package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MessageActivity.fetchMemberCard(uid: String): JSONObject {
    // A blank token is sent as null rather than as-is.
    return ImApi.userCard(if (token.isNotBlank()) token else null, uid)
}

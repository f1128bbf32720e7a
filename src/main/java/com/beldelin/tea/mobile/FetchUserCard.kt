package com.beldelin.tea.mobile

/**
 * A blank token is passed as null rather than an empty string.
 */
private suspend fun fetchUserCard(activity: MCommunityActivity, uid: String) =
        ImApi.userCard(activity.token().ifBlank { null }, uid)

/*
 * Sends a follow request for uid with the activity's token and returns ImApi's result.
 */
package com.beldelin.tea.mobile

internal suspend fun followRequest(activity: MCommunityActivity, uid: String) =
        ImApi.followTarget(activity.token(), uid)

/*
 * Sends an unfollow request for uid with the activity's token and returns ImApi's result.
 */
package com.beldelin.tea.mobile

internal suspend fun unfollowRequest(activity: MCommunityActivity, uid: String) =
        ImApi.unfollowTarget(activity.token(), uid)

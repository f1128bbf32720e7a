package com.beldelin.tea.mobile

/**
 * Callers run this on Dispatchers.IO and read data.channel.id from the reply.
 */
internal suspend fun ensurePrivateRequest(activity: MCommunityActivity, uid: String) =
        ImApi.ensurePrivate(activity.token(), uid)

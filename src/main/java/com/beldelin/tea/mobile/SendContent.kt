/*
 * Posts JSON content to the activity's meeting channel as an image message and returns the raw
 * reply.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun sendContent(activity: MeetingRoomActivity, content: JSONObject): JSONObject {
    return ImApi.sendRaw(
        activity.token,
        activity.meetChannelId,
        4,
        MessageActivity.IMAGE,
        content,
    )
}

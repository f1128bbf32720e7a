/*
 * Sends chat text through the activity, and any thrown failure is silently discarded.
 */
package com.beldelin.tea.mobile

internal suspend fun sendChatText(activity: MeetingRoomActivity, text: String) {
    activity.runCatching { activity.sendChat(text) }
}

/*
 * Fetches meeting info as JSON for the activity's meetingId, read when the call runs.
 */
package com.beldelin.tea.mobile.livekitmeeting

import org.json.JSONObject

internal class WaitingRoomInfoCall(private val activity: LiveKitMeetingActivity) {
    suspend operator fun invoke(): JSONObject =
activity.httpGet("/api/meeting/info?meetingId=${activity.meetingId}")
}

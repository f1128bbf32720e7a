/*
 * Posts the current meetingId to the leave endpoint and returns the JSON reply.
 */
package com.beldelin.tea.mobile.livekitmeeting

import org.json.JSONObject

internal suspend fun LiveKitMeetingActivity.leaveRequest(): JSONObject {
    val body = JSONObject().put("meetingId", meetingId)
    return httpPost("/api/meeting/leave", body)
}

/*
 * Asks the server to end the meeting with the activity's current meetingId and returns the JSON
 * reply.
 */
package com.beldelin.tea.mobile.livekitmeeting

import org.json.JSONObject

class EndMeetingCoroutine(
    private val activity: LiveKitMeetingActivity
) { suspend fun invoke(): JSONObject = activity.httpPost(
    "/api/meeting/end",
    JSONObject().put("meetingId", activity.meetingId)
) }

/*
 * Asks the server to start the AI secretary for the activity's current meetingId and returns the
 * JSON reply.
 */
package com.beldelin.tea.mobile.livekitmeeting

import org.json.JSONObject

class DoAiStartCoroutine(
    private val activity: LiveKitMeetingActivity
) { suspend fun invoke(): JSONObject = activity.httpPost(
    "/api/meeting/ai-secretary/start",
    JSONObject().put("meetingId", activity.meetingId)
) }

/*
 * Sends the held JSON body to the meeting chat endpoint through the activity and returns its
 * reply.
 */
package com.beldelin.tea.mobile.livekitmeeting

import org.json.JSONObject

internal class PostChatCall(private val activity: LiveKitMeetingActivity, private val body: JSONObject) {
    suspend operator fun invoke(): JSONObject = activity.httpPost("/api/meeting/chat", body)
}

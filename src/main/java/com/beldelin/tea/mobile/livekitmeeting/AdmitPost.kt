/*
 * Posts the held JSON body to the meeting admit endpoint through the activity and returns the JSON
 * reply.
 */
package com.beldelin.tea.mobile.livekitmeeting

import org.json.JSONObject

class AdmitPost(
    private val activity: LiveKitMeetingActivity,
    private val body: JSONObject
) { suspend fun invoke(): JSONObject = activity.httpPost("/api/meeting/admit", body) }

/*
 * Posts the caller-built body to the LiveKit mute-all endpoint, returning its JSON reply.
 */
package com.beldelin.tea.mobile.livekitmeeting

import org.json.JSONObject

internal suspend fun LiveKitMeetingActivity.muteAllRequest(body: JSONObject): JSONObject =
    httpPost("/api/meeting/livekit-mute-all", body)

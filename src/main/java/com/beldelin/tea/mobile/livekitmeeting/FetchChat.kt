/*
 * Requests up to 60 chat messages for the current meeting via GET.
 */
package com.beldelin.tea.mobile.livekitmeeting

import org.json.JSONObject

internal suspend fun LiveKitMeetingActivity.fetchChat(): JSONObject =
    httpGet("/api/meeting/chat?meetingId=$meetingId&limit=60")

/*
 * GETs the current meeting's info; refreshMembers reads participants from its data.
 */
package com.beldelin.tea.mobile.livekitmeeting

import org.json.JSONObject

internal suspend fun LiveKitMeetingActivity.fetchMembers(): JSONObject =
    httpGet("/api/meeting/info?meetingId=$meetingId")

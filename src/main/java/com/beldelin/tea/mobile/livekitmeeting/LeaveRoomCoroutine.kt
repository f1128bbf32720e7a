/*
 * Disconnects the activity's room if one is set; when room is null it does nothing.
 */
package com.beldelin.tea.mobile.livekitmeeting

class LeaveRoomCoroutine(
    private val activity: LiveKitMeetingActivity
) { suspend fun invoke(): Unit { activity.room?.disconnect() } }

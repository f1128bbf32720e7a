/*
 * Sets the local camera to the activity's camOn value, read at call time, and returns the SDK's
 * Boolean result.
 */
package com.beldelin.tea.mobile.livekitmeeting

class ConnectCameraCoroutine(
    private val room: io.livekit.android.room.Room,
    private val activity: LiveKitMeetingActivity
) { suspend fun invoke(): Boolean = room.localParticipant
    .setCameraEnabled(activity.camOn) }

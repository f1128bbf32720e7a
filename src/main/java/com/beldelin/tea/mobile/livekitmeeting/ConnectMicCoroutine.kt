/*
 * Sets the local microphone to the activity's micOn value, read at call time, and returns the
 * SDK's Boolean result.
 */
package com.beldelin.tea.mobile.livekitmeeting

class ConnectMicCoroutine(
    private val room: io.livekit.android.room.Room,
    private val activity: LiveKitMeetingActivity
) { suspend fun invoke(): Boolean = room.localParticipant
    .setMicrophoneEnabled(activity.micOn) }

/*
 * Sets the microphone to the activity's micOn value as read at call time, so update that value
 * first.
 */
package com.beldelin.tea.mobile.livekitmeeting

internal class ToggleMicCall(private val activity: LiveKitMeetingActivity) {
    suspend operator fun invoke(): Boolean? =
activity.room?.localParticipant?.setMicrophoneEnabled(activity.micOn)
}

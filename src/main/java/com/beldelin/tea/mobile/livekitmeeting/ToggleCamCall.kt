/*
 * Sets the camera to the activity's camOn value as read at call time, so update that value first.
 */
package com.beldelin.tea.mobile.livekitmeeting

internal class ToggleCamCall(private val activity: LiveKitMeetingActivity) {
    suspend operator fun invoke(): Boolean? =
activity.room?.localParticipant?.setCameraEnabled(activity.camOn)
}

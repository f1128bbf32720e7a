/*
 * Turns on screen sharing for the local participant, using the capture intent it holds.
 */
package com.beldelin.tea.mobile.livekitmeeting

import android.content.Intent
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

internal class StartScreenShareCall(private val activity: LiveKitMeetingActivity, private val intent: Intent) {
    suspend operator fun invoke(): Boolean? {
// A null result means there was no room or local participant, so nothing was shared.
return activity.room?.localParticipant?.setScreenShareEnabled(
    true,
    ScreenCaptureParams(intent, 1, null, StartScreenShareNoOp)
)
    }
}

/*
 * Plain stand-in for LiveKit's screen capture parameters (see io.livekit.android.LiveKit): the
 * MediaProjection grant, the notification shown while sharing and a callback for when it stops.
 */
package io.livekit.android.room.track.screencapture

import android.app.Notification
import android.content.Intent

class ScreenCaptureParams(
    val mediaProjectionPermissionResultData: Intent,
    val notificationId: Int? = null,
    val notification: Notification? = null,
    val onStop: () -> Unit = {},
)

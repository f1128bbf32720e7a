/*
 * Switches the camera of a local video track; any other track type fails the cast.
 */
package com.beldelin.tea.mobile.livekitmeeting

import io.livekit.android.room.track.LocalVideoTrack

class FlipCameraCoroutine(
    private val track: io.livekit.android.room.track.Track
) { suspend fun invoke(): Unit { (track as LocalVideoTrack).switchCamera() } }

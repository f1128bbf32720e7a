/*
 * Plain stand-in for LiveKit's participants (see io.livekit.android.LiveKit). The local
 * participant only keeps which of camera, microphone and screen share are on; the camera is one
 * stand-in video track.
 */
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

open class Participant(val identity: Identity?) {
    data class Identity(val value: String)

    protected val publications = HashMap<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

class LocalParticipant : Participant(null) {
    private var camera = false
    private var microphone = false
    private var screenShare = false

    fun isCameraEnabled() = camera
    fun isMicrophoneEnabled() = microphone
    fun isScreenShareEnabled() = screenShare

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        camera = enabled
        if (enabled && publications[Track.Source.CAMERA] == null) {
            publications[Track.Source.CAMERA] = TrackPublication(LocalVideoTrack("camera"))
        }
        return true
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean { microphone = enabled; return true }

    /**
     * screenCaptureParams is ignored here and no SCREEN_SHARE publication is made, unlike LiveKit,
     * which uses the params to publish a screen-capture track.
     */
    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        screenShare = enabled; return true
    }
}

/*
 * Plain stand-in for LiveKit's tracks (see io.livekit.android.LiveKit). The camera track has no
 * capturer: switching camera flips the position it reports, and a restart only keeps the options
 * and the frame processor it was given.
 */
package io.livekit.android.room.track

import livekit.org.webrtc.VideoProcessor

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

enum class CameraPosition { FRONT, BACK }

data class LocalVideoTrackOptions(val position: CameraPosition? = CameraPosition.FRONT)

open class TrackPublication(val track: Track?)

open class LocalVideoTrack(name: String) : Track(name) {
    var options = LocalVideoTrackOptions()
        private set
    var videoProcessor: VideoProcessor? = null
        private set

    fun switchCamera() {
        options = options.copy(position = if (options.position == CameraPosition.BACK) CameraPosition.FRONT else CameraPosition.BACK)
    }

    fun restartTrack(options: LocalVideoTrackOptions, videoProcessor: VideoProcessor?) {
        this.options = options; this.videoProcessor = videoProcessor
    }
}

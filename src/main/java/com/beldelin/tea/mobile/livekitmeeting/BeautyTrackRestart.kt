/*
 * Restarts a local video track with default options and the given beauty processor; a track that
 * is not a LocalVideoTrack fails the cast with ClassCastException.
 */
package com.beldelin.tea.mobile.livekitmeeting

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions

class BeautyTrackRestart(
    private val track: io.livekit.android.room.track.Track,
    private val processor: BeautyVideoProcessor
) { suspend fun invoke(): Unit {
    (track as LocalVideoTrack).restartTrack(LocalVideoTrackOptions(), processor)
} }

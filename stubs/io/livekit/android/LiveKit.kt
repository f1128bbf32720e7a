/*
 * Plain stand-in for the LiveKit Android SDK (io.livekit.android), which ships native WebRTC code
 * for phones only and so can't load on the JVM. It holds just the members the app calls; rooms
 * connect to nothing and media is a device this host lacks.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** A new, unconnected room. */
    fun create(appContext: Context): Room = Room(appContext)
}

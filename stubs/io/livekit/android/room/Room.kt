/*
 * Plain stand-in for LiveKit's Room (see io.livekit.android.LiveKit): connect only notes the
 * server and token it was given; there is no media and no remote side.
 */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant

class Room(val context: Context) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED }

    var state: State = State.DISCONNECTED
        private set
    /** The server URL and access token of the last connect. */
    var url: String? = null
        private set
    var token: String? = null
        private set

    val localParticipant = LocalParticipant()
    val activeSpeakers: List<Participant> = emptyList()

    suspend fun connect(url: String, token: String) {
        this.url = url; this.token = token; state = State.CONNECTED
    }

    fun disconnect() { state = State.DISCONNECTED }
}

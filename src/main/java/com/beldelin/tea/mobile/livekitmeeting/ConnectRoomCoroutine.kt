/*
 * Connects the room to a fixed websocket server using the given token.
 */
package com.beldelin.tea.mobile.livekitmeeting

class ConnectRoomCoroutine(
    private val room: io.livekit.android.room.Room,
    private val token: String
) { suspend fun invoke(): Unit { room.connect("wss://meeting.example", token) } }

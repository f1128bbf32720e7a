/*
 * The receiving side makes the same ImApi signal channel request, with token, callId and peerUid.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

suspend fun CallActivity.startIncomingSignal(): JSONObject = ImApi.rtcSignalChannel(token, callId, peerUid)

/*
 * Asks ImApi for this call's signal channel as JSON, using token, callId and peerUid.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

suspend fun CallActivity.startCallSignal(): JSONObject = ImApi.rtcSignalChannel(token, callId, peerUid)

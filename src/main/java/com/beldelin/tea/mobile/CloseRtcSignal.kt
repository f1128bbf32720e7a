/*
 * Closes this call's signaling session through ImApi, using the activity's token and callId.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

// 关闭本次通话的信令会话
internal suspend fun CallActivity.closeRtcSignal(): JSONObject {
    return ImApi.rtcSignalClose(token, callId)
}

/*
 * Uploads raw image bytes under a timestamped file name that is always declared as JPEG.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun uploadImage(activity: MeetingRoomActivity, bytes: ByteArray): JSONObject {
    val fileName = "mtg_${System.currentTimeMillis()}.jpg"
    return ImApi.uploadBytes(activity.token, bytes, fileName, "image/jpeg")
}

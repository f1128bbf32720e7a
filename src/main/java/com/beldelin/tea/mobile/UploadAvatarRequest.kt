/*
 * Uploads the bytes with the current token, under the fixed name avatar.jpg and type image/jpeg.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MSettingsActivity.uploadAvatarRequest(bytes: ByteArray): JSONObject =
        ImApi.uploadAvatar(token(), bytes, "avatar.jpg", "image/jpeg")

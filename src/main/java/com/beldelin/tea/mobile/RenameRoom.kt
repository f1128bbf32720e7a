/*
 * Renames a room by its id and reloads the rooms only on success.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MCityActivity.renameRoom(room: JSONObject, name: String) {
    val r: JSONObject? = runCatching { ImApi.roomRename(token, room.optString("id"), name) }.getOrNull()
    // An absent error falls back to the generic text, but an empty error string is toasted as it
    // is.
    if (r != null && r.optBoolean("success", false)) { toast("已修改"); loadRooms() }
    else toast(r?.optString("error", "失败") ?: "失败")
}

/*
 * Runs the avatar removal call on the IO dispatcher; on success it clears the stored avatar_url
 * and the shown image, otherwise it shows an error toast.
 */
package com.beldelin.tea.mobile

import android.widget.ImageView
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resetAvatar(activity: MSettingsActivity) {
    // runCatching turns any exception into null, so a failed call takes the error branch.
    val res = runCatching {
        withContext(Dispatchers.IO) { activity.avatarRemoveCall() }
    }.getOrNull()
    if (res != null && res.optBoolean("success", false)) {
        activity.toast("✅ 已恢复默认头像")
        activity.pref().edit().remove("avatar_url").apply()
        activity.runOnUiThread {
            val img = activity.findViewById<ImageView>(R.id.setAvatarImg)
            img?.setImageDrawable(null)
        }
    } else {
        // Shows the reply's error text if it is non-empty; a null reply or empty text falls back
        // to a generic message.
        activity.toast("⚠ " + (res?.optString("error")?.takeIf { it.isNotEmpty() } ?: "操作失败"))
    }
}

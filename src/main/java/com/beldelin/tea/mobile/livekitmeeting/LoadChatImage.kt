/*
 * Decodes a chat image on the IO dispatcher and shows it in the given ImageView, silently giving
 * up on any error or null bitmap.
 */
package com.beldelin.tea.mobile.livekitmeeting

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveKitMeetingActivity.loadChatImage(content: String, iv: ImageView) {
    val bmp = try {
        withContext(Dispatchers.IO) { loadChatBitmap(content) }
    } catch (_: Throwable) {
        return
    }
    if (bmp == null) return
    try {
        // View changes must happen on the UI thread.
        runOnUiThread {
            iv.setImageBitmap(bmp)
        }
    } catch (_: Throwable) { }
}

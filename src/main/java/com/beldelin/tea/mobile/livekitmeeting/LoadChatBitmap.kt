/*
 * Delegates chat image content to loadBitmap, passing through its nullable Bitmap result.
 */
package com.beldelin.tea.mobile.livekitmeeting

import android.graphics.Bitmap

internal suspend fun LiveKitMeetingActivity.loadChatBitmap(content: String): Bitmap? =
    loadBitmap(content)

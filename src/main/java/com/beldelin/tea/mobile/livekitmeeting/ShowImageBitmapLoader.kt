/*
 * Loads a bitmap from the held URL through the activity, and the result may be null.
 */
package com.beldelin.tea.mobile.livekitmeeting

import android.graphics.Bitmap

internal class ShowImageBitmapLoader(private val activity: LiveKitMeetingActivity, private val url: String) {
    suspend operator fun invoke(): Bitmap? = activity.loadBitmap(url)
}

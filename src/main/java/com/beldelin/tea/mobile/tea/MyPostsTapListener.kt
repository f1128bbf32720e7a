/*
 * Handles taps on the own-posts list. onDown returns true so the detector keeps tracking the
 * gesture, and a single tap tries openMyPostFromTap and records the outcome in handledMyPostTap.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.handledMyPostTap
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.openMyPostFromTap

/** 我的动态列表的点击手势处理 */
internal class MyPostsTapListener(
    private val act: Activity,
    private val rv: View,
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean = true
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // An exception counts as not opened (false).
        val opened = runCatching { openMyPostFromTap(act, rv, e) }.getOrDefault(false)
        handledMyPostTap = opened
        // The tap is reported as consumed whether or not a post opened.
        return true
    }
}

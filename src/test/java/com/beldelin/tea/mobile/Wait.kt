package com.beldelin.tea.mobile

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds, while background calls to the stand-in complete (5 s at most). */
fun waitUntil(what: String = "condition", timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("$what not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

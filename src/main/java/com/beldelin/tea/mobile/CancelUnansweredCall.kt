package com.beldelin.tea.mobile

suspend fun CallActivity.cancelUnansweredCall() { // Cancels the call if unanswered after 45 s
    kotlinx.coroutines.delay(45_000L)
    // Rechecked after the 45 s wait, so a call that connected or closed meanwhile is not
    // cancelled.
    if (!connected && !destroyed && isCaller) {
        toast("对方无应答，已取消")
        com.beldelin.tea.mobile.fix.ResolvedCalls.mark(this, callId)
        cleanupSignal()
        resetAndFinish()
    }
}

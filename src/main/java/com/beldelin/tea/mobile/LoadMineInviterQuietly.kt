/*
 * Runs loadMineInviter inside runCatching, discarding any Throwable, cancellation included.
 */
package com.beldelin.tea.mobile

/**
 * 调用 loadMineInviter，忽略其中抛出的异常。
 */
suspend fun loadMineInviterQuietly(activity: HomeActivity) {
    runCatching { activity.loadMineInviter() }
}

/*
 * Runs loadMineSignature inside runCatching, discarding any Throwable, cancellation included.
 */
package com.beldelin.tea.mobile

/**
 * 调用 loadMineSignature，忽略其中抛出的异常。
 */
suspend fun loadMineSignatureQuietly(activity: HomeActivity) {
    runCatching { activity.loadMineSignature() }
}

/*
 * Runs loadMineFollowStats, discarding any thrown exception and its result, so callers continue.
 */
package com.beldelin.tea.mobile

suspend fun HomeActivity.loadMineFollowStatsSafely() {
    runCatching { loadMineFollowStats() }
}

/*
 * Runs loadMineVerified on HomeActivity, discarding any thrown exception and its result.
 */
package com.beldelin.tea.mobile

suspend fun HomeActivity.loadMineVerifiedSafely() {
    runCatching { loadMineVerified() }
}

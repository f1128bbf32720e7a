/*
 * Runs loadDiscover on HomeActivity, discarding any thrown exception and its result.
 */
package com.beldelin.tea.mobile

internal suspend fun HomeActivity.loadDiscoverSafely() {
    runCatching { loadDiscover() }
}

package com.beldelin.tea.mobile

/**
 * Any failure while loading discover content is swallowed, never rethrown.
 */
internal suspend fun HomeActivity.loadDiscoverSafely() {
    runCatching { loadDiscover() }
}

package com.beldelin.tea.mobile

/**
 * Any failure while loading channels is dropped silently, never rethrown.
 */
internal suspend fun HomeActivity.loadChannelsSafely() {
    runCatching { loadChannels() }
}

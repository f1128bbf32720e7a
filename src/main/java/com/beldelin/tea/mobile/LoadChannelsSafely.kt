/*
 * Runs loadChannels on HomeActivity, discarding any thrown exception and its result.
 */
package com.beldelin.tea.mobile

internal suspend fun HomeActivity.loadChannelsSafely() {
    runCatching { loadChannels() }
}

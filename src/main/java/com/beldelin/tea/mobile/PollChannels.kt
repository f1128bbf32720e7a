/*
 * Repeats loadChannels every 25 seconds while the given scope stays active, ignoring failures.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun HomeActivity.pollChannels(scope: CoroutineScope) {
    while (scope.isActive) {
        // Waits before each call, so the first reload comes 25 seconds in.
        delay(25_000L)
        runCatching { loadChannels() }
    }
}

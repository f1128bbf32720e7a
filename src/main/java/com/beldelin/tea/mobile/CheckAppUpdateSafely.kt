/*
 * Calls checkAppUpdate on HomeActivity and discards any exception it throws.
 */
package com.beldelin.tea.mobile

internal suspend fun HomeActivity.checkAppUpdateSafely() {
    runCatching { checkAppUpdate() }
}

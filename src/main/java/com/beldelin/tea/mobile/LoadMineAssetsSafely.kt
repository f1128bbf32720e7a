/*
 * Runs loadMineAssets on HomeActivity, discarding any thrown exception and its result.
 */
package com.beldelin.tea.mobile

suspend fun HomeActivity.loadMineAssetsSafely() {
    runCatching { loadMineAssets() }
}

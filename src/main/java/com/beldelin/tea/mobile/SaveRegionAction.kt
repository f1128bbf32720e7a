/*
 * Wraps saveRegion(full) in a callback that runs only when invoked.
 */
package com.beldelin.tea.mobile

internal fun MSettingsActivity.saveRegionAction(full: String): () -> Unit =
        { saveRegion(full) }

package com.beldelin.tea.mobile

/**
 * Returns a deferred action; nothing is saved until it is invoked.
 */
internal fun MSettingsActivity.requireVerifiedThenSaveRegion(full: String): () -> Unit =
        { saveRegion(full) }

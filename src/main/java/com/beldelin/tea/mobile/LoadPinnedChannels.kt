/*
 * Reads the pinned channel IDs from private preferences into a new mutable set.
 */
package com.beldelin.tea.mobile

import android.content.Context

internal fun HomeActivity.loadPinnedChannels(): MutableSet<String> {
    val sp = getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
    // A missing key gives an empty set.
    return sp.getStringSet("pinned_channels", emptySet())?.toMutableSet() ?: mutableSetOf()
}

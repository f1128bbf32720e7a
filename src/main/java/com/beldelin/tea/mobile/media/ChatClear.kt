/*
 * Keeps a per-channel clear time in private shared preferences and answers whether a message
 * timestamp falls at or before it, so cleared history is hidden rather than deleted.
 */
package com.beldelin.tea.mobile.media

import android.content.Context

import kotlin.jvm.JvmStatic

object ChatClear {
    private const val PREF = "beldelin_chat_clear"
    private const val KEY_PREFIX = "clearedAt_"

    private const val LEGACY_KEY = "clearedAt"

    @JvmStatic
    fun init(ctx: Context?) {
        try {
            // Removes only the old channel-independent key; per-channel entries stay.
            ctx?.getSharedPreferences(PREF, Context.MODE_PRIVATE)?.edit()?.remove(LEGACY_KEY)?.apply()
        } catch (t: Throwable) { Unit }
    }

    @JvmStatic
    fun markCleared(ctx: Context?, channelId: String?) {
        if (channelId.isNullOrEmpty()) return
        try {
            val now = System.currentTimeMillis()
            ctx?.getSharedPreferences(PREF, Context.MODE_PRIVATE)?.edit()?.putLong(KEY_PREFIX + channelId, now)?.apply()
        } catch (t: Throwable) { Unit }
    }

    @JvmStatic
    fun shouldHide(ctx: Context?, channelId: String?, ts: Long): Boolean {
        if (ts <= 0L) return false
        return try {
            if (channelId.isNullOrEmpty()) false else {
                // A missing entry reads as 0, meaning never cleared, so nothing is hidden.
                val clearedMs = ctx?.getSharedPreferences(PREF, Context.MODE_PRIVATE)?.getLong(KEY_PREFIX + channelId, 0L) ?: 0L
                if (clearedMs <= 0L) false else {
                    // Timestamps below 1e11 are taken as seconds
                    val tsMs = if (ts < 100_000_000_000L) ts * 1000 else ts
                    // Equality hides too: ts 1_700_000_000 becomes 1_700_000_000_000 ms and is
                    // hidden when the clear time is that value or later.
                    tsMs <= clearedMs
                }
            }
        } catch (t: Throwable) { false }
    }
}

/*
 * Records handled call ids as a string set in private SharedPreferences; mark adds an id,
 * isResolved tests for one, and both ignore blank ids.
 */
package com.beldelin.tea.mobile.fix

import android.content.Context

/**
 * 已回拨/已处理的来电 id 落盘（SharedPreferences StringSet）。
 */
object ResolvedCalls {
    private const val PREFS = "resolved_calls"
    private const val KEY = "ids"

    fun mark(context: Context, callId: String) {
        if (callId.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val set: MutableSet<String> =
            prefs.getStringSet(KEY, HashSet<String>())?.toMutableSet() ?: mutableSetOf()
        set.add(callId)
        // 防爆：超过 2000 个时按排序保留末尾 1500 个
        if (set.size > 2000) {
            // Keeps the 1500 lexicographically largest ids; these are the newest only if the ids
            // sort by age.
            val keep = set.sorted().takeLast(1500)
            set.clear(); set.addAll(keep)
        }
        prefs.edit().putStringSet(KEY, set).apply()
    }

    fun isResolved(context: Context, callId: String): Boolean {
        if (callId.isBlank()) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val set = prefs.getStringSet(KEY, HashSet<String>()) ?: return false
        return set.contains(callId)
    }
}

/*
 * Chains a base convo ordering with a newest-first tiebreak on lastTs.
 */
package com.beldelin.tea.mobile

/**
 * 先按 base 比较，相同时再按最后消息时间降序，时间最新的排在前面
 */
class LastTsDescendingComparator(
    private val base: Comparator<HomeActivity.Convo>
) : Comparator<HomeActivity.Convo> {
    override fun compare(a: HomeActivity.Convo, b: HomeActivity.Convo): Int {
        val c = base.compare(a, b)
        // Example: the base ties, a.lastTs is 200 and b.lastTs is 100, so the result is negative
        // and a comes first.
        return if (c != 0) c else compareValues(b.lastTs, a.lastTs)
    }
}

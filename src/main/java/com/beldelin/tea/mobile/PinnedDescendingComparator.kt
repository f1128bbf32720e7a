/*
 * Puts pinned convos before unpinned ones.
 */
package com.beldelin.tea.mobile

/**
 * 按置顶状态降序比较，置顶的会话排在前面
 */
class PinnedDescendingComparator : Comparator<HomeActivity.Convo> {
    override fun compare(a: HomeActivity.Convo, b: HomeActivity.Convo): Int {
        // false sorts below true, so swapping the arguments lists pinned convos first.
        return compareValues(b.pinned, a.pinned)
    }
}

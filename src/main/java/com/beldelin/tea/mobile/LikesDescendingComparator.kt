/*
 * Orders JSON items by likes, highest first.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

/**
 * 按 likes 字段降序排序的比较器
 */
class LikesDescendingComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // Missing likes count as 0, and the arguments are swapped to reverse the order.
        return compareValues(b.optInt("likes", 0), a.optInt("likes", 0))
    }
}

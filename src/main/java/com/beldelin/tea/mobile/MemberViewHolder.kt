/*
 * Holds one member row as a bare TextView, giving it padding from activity.dp(16) and
 * activity.dp(12) and a 15 sp text size when created.
 */
package com.beldelin.tea.mobile

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** 成员列表 ViewHolder */
class MemberViewHolder(activity: MessageActivity, view: TextView) : RecyclerView.ViewHolder(view) {
    init {
        (itemView as TextView).setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
        (itemView as TextView).textSize = 15f
    }
}

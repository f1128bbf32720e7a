/*
 * Holds one group row as a TextView with 14dp padding on every side and 15sp text; it sets no text
 * itself.
 */
package com.beldelin.tea.mobile

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class GroupViewHolder(activity: MClanActivity, view: TextView) :
    RecyclerView.ViewHolder(view) {
    init {
        (itemView as TextView).setPadding(
            activity.dp(14), activity.dp(14),
            activity.dp(14), activity.dp(14)
        )
        (itemView as TextView).textSize = 15f
        (itemView as TextView).setTextColor(0xFF1A2333.toInt())
    }
}

/*
 * Styles a text row and wires its long press to delete the favourite at that row's position.
 */
package com.beldelin.tea.mobile

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class FavViewHolder(activity: MessageActivity, list: List<String>, view: TextView) : RecyclerView.ViewHolder(view) {
    init {
            val tv = itemView as TextView
            tv.setPadding(
                activity.dp(16),
                activity.dp(14),
                activity.dp(16),
                activity.dp(14),
            )
            tv.textSize = 14f
            // Position is read at press time, and returning true consumes the long press.
            tv.setOnLongClickListener { activity.favDelete(list[adapterPosition]); true }
    }
}

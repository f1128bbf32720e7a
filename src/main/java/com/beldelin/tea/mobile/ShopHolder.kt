/*
 * Styles each shop row once when it is created, with the same padding, size and colour as room
 * rows.
 */
package com.beldelin.tea.mobile

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ShopHolder(a: MCityActivity, v: TextView) : RecyclerView.ViewHolder(v) {
    init {
        (itemView as TextView).apply {
            setPadding(a.dp(14), a.dp(13), a.dp(14), a.dp(13)); textSize = 15f
            setTextColor(0xFF1A2333.toInt())
        }
    }
}

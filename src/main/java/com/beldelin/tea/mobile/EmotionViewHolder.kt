/*
 * Holds one TextView as the row view of a RecyclerView list.
 */
package com.beldelin.tea.mobile

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class EmotionViewHolder(view: TextView) : RecyclerView.ViewHolder(view)

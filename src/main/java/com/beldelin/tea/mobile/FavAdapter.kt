/*
 * Shows favourites as plain text rows; a long press deletes the entry at the same position in ids.
 */
package com.beldelin.tea.mobile

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * ids must line up index-for-index with items, or a long press targets the wrong id.
 */
class FavAdapter(
    private val items: List<String>,
    private val activity: MessageActivity,
    private val ids: List<String>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FavViewHolder(activity, ids, TextView(activity))
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position]
    }
}

/*
 * Shows each string of rows as one plain TextView row; the row count is the list size, and rows
 * are not split by view type.
 */
package com.beldelin.tea.mobile

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal class MembersAdapter(private val rows: List<String>, private val activity: MessageActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The activity is the context of the new row view and is also handed to the holder.
        val tv = TextView(activity)
        return MemberViewHolder(activity, tv)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = rows[position]
    }
}

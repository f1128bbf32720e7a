/*
 * Renders the activity's tree nodes as a flat list, one TextView per node with 10dp vertical
 * padding, taking count and items straight from activity.treeNodes.
 */
package com.beldelin.tea.mobile

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TreeAdapter(private val activity: MClanActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = activity.treeNodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val tv = TextView(activity)
        return object : RecyclerView.ViewHolder(tv) {
            init {
                (itemView as TextView).setPadding(
                    activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10)
                )
                (itemView as TextView).textSize = 14f
            }
        }
    }

    /**
     * The row joins name and generation; optInt yields 0 when generation is missing or
     * non-numeric, so such a node shows as generation 0.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val n = activity.treeNodes[position]
        val name = n.optString("name")
        val gen = n.optInt("generation")
        (holder.itemView as TextView).text = "🌳 $name · 第${gen}代"
    }
}

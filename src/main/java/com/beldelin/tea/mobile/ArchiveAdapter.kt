/*
 * Lists the activity's archive JSON objects as padded plain TextViews, reading count and items
 * live from activity.archives, so the adapter must be notified whenever that list changes.
 */
package com.beldelin.tea.mobile

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ArchiveAdapter(private val activity: MClanActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = activity.archives.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val tv = TextView(activity)
        return object : RecyclerView.ViewHolder(tv) {
            init {
                (itemView as TextView).setPadding(
                    activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12)
                )
                (itemView as TextView).textSize = 14f
            }
        }
    }

    /**
     * Each row shows title and type on the first line and at most 50 characters of content below;
     * missing keys render as empty text.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val a = activity.archives[position]
        val title = a.optString("title")
        val type = a.optString("type")
        val content = a.optString("content")
        (holder.itemView as TextView).text = "📜 $title（$type）\n${content.take(50)}"
    }
}

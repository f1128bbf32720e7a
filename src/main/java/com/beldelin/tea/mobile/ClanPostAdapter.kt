/*
 * Lists the activity's posts as padded TextViews, with count and items read directly from
 * activity.posts, and routes taps to the activity's post menu.
 */
package com.beldelin.tea.mobile

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ClanPostAdapter(private val activity: MClanActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = activity.posts.size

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
     * Each row shows at most 80 characters of content; the click listener is reassigned on every
     * bind, so a recycled view always acts on its current post.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val p = activity.posts[position]
        val content = p.optString("content")
        (holder.itemView as TextView).apply {
            text = content.take(80)
            setOnClickListener { activity.showPostMenu(p) }
        }
    }
}

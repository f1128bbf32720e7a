/*
 * Renders the activity's chat messages as plain text rows, reading the activity's message list
 * directly for the count and for every bind.
 */
package com.beldelin.tea.mobile

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class ChatAdapter(
    private val activity: MeetingRoomActivity,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = activity.chatMsgs.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every row is a TextView, which is what makes the cast in the bind step hold.
        val tv = TextView(activity).apply {
            setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6))
            textSize = 14f
            setTextColor(0xff1a2333.toInt())
        }
        return ChatTextHolder(tv)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each entry splits into author and text, shown joined by a full-width colon.
        val (author, text) = activity.chatMsgs[position]
        (holder.itemView as TextView).text = "$author：$text"
    }
}

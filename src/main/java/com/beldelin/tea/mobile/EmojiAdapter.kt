/*
 * Shows the given emoji as tappable text cells, and a tap appends that emoji to the chat input
 * field.
 */
package com.beldelin.tea.mobile

import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class EmojiAdapter(
    private val emojis: List<String>,
    private val activity: MeetingRoomActivity,
    private val chatInput: EditText,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = emojis.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val tv = TextView(activity).apply {
            textSize = 24f
            gravity = Gravity.CENTER
            setPadding(0, 6, 0, 6)
        }
        return EmojiHolder(tv)
    }
    /**
     * The click listener is replaced on every bind, so a recycled cell inserts the emoji for its
     * current position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = emojis[position]
        holder.itemView.setOnClickListener {
            chatInput.append(emojis[position])
            // Moving the cursor to the end keeps the next typed or tapped character after the
            // inserted emoji.
            chatInput.setSelection(chatInput.text.length)
        }
    }
}

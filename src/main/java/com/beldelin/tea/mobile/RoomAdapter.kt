/*
 * Lists the activity's rooms as single TextView rows. Rooms the user owns are marked, and tapping
 * them opens the owner menu instead of the chat.
 */
package com.beldelin.tea.mobile

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class RoomAdapter(private val a: MCityActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = a.rooms.size
    override fun onCreateViewHolder(p: ViewGroup, vt: Int) =
        RoomHolder(a, TextView(a))

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
        val r = a.rooms[i]
        val owner = r.optBoolean("isOwner")
        (h.itemView as TextView).apply {
            // A blank name falls back to the first 8 characters of the id.
            text = "\uD83C\uDFD9\uFE0F " + r.optString("name").ifBlank { r.optString("id").take(8) } + if (owner) "（群主）" else ""
            // Reset on each bind, so the branch follows the bound room's isOwner.
            setOnClickListener { if (owner) a.roomOwnerMenu(r) else a.openRoomChat(r) }
        }
    }
}

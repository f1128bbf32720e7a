/*
 * Shows users from a JSON array inside a dialog, reusing the conversation row layout. Tapping a
 * row closes the dialog and starts a private chat on the activity's coroutine scope.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.beldelin.tea.mobile.fix.R

import kotlinx.coroutines.launch

import org.json.JSONArray

class UserListAdapter(
    private val arr: JSONArray,
    private val dlg: AlertDialog,
    private val activity: HomeActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = arr.length()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_convo, parent, false)
        return ConvoViewHolder(view)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val u = arr.optJSONObject(position)
        // Uses the email when the name is blank; this value is both the row title and the name
        // passed to the chat.
        val name = u.optString("name").ifBlank { u.optString("email") }
        holder.itemView.findViewById<android.widget.TextView>(R.id.tvConvoName).text = name
        // Prefers uid and falls back to id; the click handler applies the same rule.
        holder.itemView.findViewById<android.widget.TextView>(R.id.tvConvoPreview).text = u.optString("uid").ifBlank { u.optString("id") }
        holder.itemView.findViewById<android.widget.TextView>(R.id.tvAvatarLetter).text = name.take(1).ifBlank { "?" }
        // The avatar image is hidden, so only the initial letter shows.
        holder.itemView.findViewById<com.google.android.material.imageview.ShapeableImageView>(R.id.imgAvatar).visibility = View.GONE
        holder.itemView.setOnClickListener {
            // The dialog closes before the chat request starts, so it stays closed even if opening
            // fails.
            dlg.dismiss()
            activity.scope.launch { activity.openPrivateChat(name, u.optString("uid").ifBlank { u.optString("id") }) }
        }
    }
}

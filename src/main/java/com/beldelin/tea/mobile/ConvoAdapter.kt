/*
 * Shows HomeActivity's convos as item_convo rows, reading the activity's list directly, so the
 * activity must notify the adapter after changing it. Each bind fills the name with a pin marker,
 * the preview, a letter avatar and an optional Coil image. It also wires a tap to open the chat
 * and a long press to toggle pinning.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.google.android.material.imageview.ShapeableImageView
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.media.Avatar

/**
 * 作为 Convo 列表的 RecyclerView.Adapter，绑定 item_convo 布局的头像、名称、预览、点击/长按置顶。
 */
class ConvoAdapter(
    private val activity: HomeActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = activity.convos.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_convo, parent, false)
        // The holder has no fields, so views are looked up with findViewById on every bind.
        return object : RecyclerView.ViewHolder(v) {}
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val c = activity.convos[position]
        holder.itemView.findViewById<TextView>(R.id.tvConvoName).text =
            (if (c.pinned) "📌 " else "") + c.name
        val lastMsg = c.lastMsg
        holder.itemView.findViewById<TextView>(R.id.tvConvoPreview).text =
            if (lastMsg.isBlank()) "暂无消息" else lastMsg
        val avatarText = holder.itemView.findViewById<TextView>(R.id.tvAvatarLetter)
        val avatarShape = holder.itemView.findViewById<ShapeableImageView>(R.id.imgAvatar)
        // Example: the name " Bob" takes " ", which is blank, so "?" is shown. An empty name also
        // gives "?".
        avatarText.text = c.name.take(1).ifBlank { "?" }
        // 按名称设置字母头像样式
        Avatar.style(avatarText, c.name)
        // 头像地址非空时用 Coil 加载圆角图片，发起请求失败则隐藏图片，回落字母色块
        val avatar = c.avatar
        if (avatar.isNotBlank()) {
            // isSuccess only reflects whether building and enqueuing the request threw. A later
            // download failure leaves the image view visible.
            val ok = runCatching {
                val loader = Coil.imageLoader(avatarShape.context)
                loader.enqueue(ImageRequest.Builder(avatarShape.context).data(avatar)
                    .target(avatarShape).transformations(RoundedCornersTransformation()).build())
            }.isSuccess
            avatarShape.visibility = if (ok) View.VISIBLE else View.GONE
        } else {
            // Visibility is set in both branches, so a recycled row never keeps the previous
            // item's image state.
            avatarShape.visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            activity.openChatActivity(c.id, c.type, c.name, c.peerUid)
        }
        holder.itemView.setOnLongClickListener {
            AlertDialog.Builder(activity)
                .setTitle(c.name)
                .setMessage(if (c.pinned) "取消置顶？" else "置顶该会话？")
                .setPositiveButton(if (c.pinned) "取消置顶" else "置顶") { _, _ -> if (c.id.isNotBlank()) activity.togglePin(c.id) }
                .setNegativeButton("取消", null)
                .show()
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
    }
}

/*
 * Builds the chat screen's red-packet, gift, member-list and profile-card dialogs as extension
 * functions on MessageActivity. Each one inflates its own binding into a Dialog or AlertDialog and
 * fills it from ImApi calls launched on the activity's scope. The two paying flows, red packets
 * and gifts, check input on the click. They then pass the real send to PayPwd.wrap and click the
 * returned listener at once with the same view. Values that both a click handler and a later
 * coroutine use, such as the gift balance or the follow flag, sit in Ref boxes created fresh for
 * each dialog.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.beldelin.tea.mobile.databinding.DialogGiftPanelBinding
import com.beldelin.tea.mobile.databinding.DialogRedpacketOpenBinding
import com.beldelin.tea.mobile.databinding.DialogRedpacketSendBinding
import com.beldelin.tea.mobile.databinding.DialogUserProfileBinding
import com.beldelin.tea.mobile.databinding.ItemGiftBinding
import com.beldelin.tea.mobile.databinding.OverlayGiftAnimBinding
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.i18n.Str
import com.beldelin.tea.mobile.media.Avatar
import com.beldelin.tea.mobile.media.MsgFileLabel
import com.beldelin.tea.mobile.media.PayPwd
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// 聊天页的红包、礼物、成员与资料卡。

/** 发红包：私聊只发一个普通红包；群里可选个数与拼手气/普通。校验通过后先输支付密码再发。 */
internal fun MessageActivity.showRedPacketSend() {
    // The plus panel is hidden before the channelReady check, so it closes even when the dialog is
    // not shown.
    b.plusPanel.visibility = View.GONE
    if (!channelReady()) return
    val r = DialogRedpacketSendBinding.inflate(layoutInflater)
    val dialog = Dialog(this).apply { setContentView(r.root) }
    // A non-blank peerUid marks a private chat: the count is fixed at 1, the mode stays "normal"
    // and both rows are hidden.
    val single = peerUid.isNotBlank()
    // This local var is captured by both the mode-row listener and the send listener, so a toggle
    // made before tapping send changes the mode that is sent.
    var mode = if (single) "normal" else "lucky"
    r.rpCountRow.visibility = if (single) View.GONE else View.VISIBLE
    r.rpModeRow.visibility = if (single) View.GONE else View.VISIBLE
    r.rpModeLabel.text = "拼手气红包 ⇄"
    r.rpModeRow.setOnClickListener {
        mode = if (mode == "lucky") "normal" else "lucky"
        r.rpModeLabel.text = if (mode == "lucky") "拼手气红包 ⇄" else "普通红包 ⇄"
    }
    r.rpSend.setOnClickListener { v ->
        val total = r.rpAmount.text.toString().trim().toIntOrNull() ?: 0
        val count = if (single) 1 else r.rpCount.text.toString().trim().toIntOrNull() ?: 0
        val note = r.rpNote.text.toString().trim()
        when {
            total <= 0 -> toast("请输入红包金额")
            count <= 0 -> toast("请输入红包个数")
            // For example, 5 diamonds across 6 packets is rejected, while 6 across 6 passes with 1
            // diamond each.
            total < count -> toast("每个红包至少 1 钻")
            // 支付密码由 PayPwd 记下，发红包请求从那里取
            else -> PayPwd.wrap({ dialog.dismiss(); scope.launch { sendRedPacketNow(total, count, mode, note) } }, this).onClick(v)
        }
    }
    dialog.show()
}

/** 点红包卡片：拆红包弹窗，下方列出已领取的人。 */
internal fun MessageActivity.showRedPacketOpen(m: MessageActivity.Msg) {
    val o = DialogRedpacketOpenBinding.inflate(layoutInflater)
    val dialog = Dialog(this).apply { setContentView(o.root) }
    // A blank note falls back to the default blessing text.
    o.roeNote.text = m.redPacketNote.ifBlank { "恭喜发财，大吉大利" }
    o.roeClose.setOnClickListener { dialog.dismiss() }
    o.roeOpen.setOnClickListener {
        // Disabling the button stops a second open request while the first is in flight; nothing
        // here enables it again.
        o.roeOpen.isEnabled = false
        // The claimer list is reloaded after opening so it includes this claim.
        scope.launch { openRedPacket(o.roeOpen, o.roeAmount, o.roeSub, dialog, m); loadRedPacketWho(o.roeWho, m) }
    }
    dialog.show()
    scope.launch { loadRedPacketWho(o.roeWho, m) }
}

/**
 * Any exception or missing "data" returns early and leaves the TextView unchanged. Otherwise each
 * record object becomes one line, "nickname  amount 钻", non-object entries are skipped, and a
 * blank nickname shows the guest string.
 */
internal suspend fun MessageActivity.loadRedPacketWho(who: TextView, m: MessageActivity.Msg) {
    val d = runCatching { ImApi.redPacketDetail(token, m.redPacketId) }.getOrNull()?.optJSONObject("data") ?: return
    val arr = d.optJSONArray("records") ?: JSONArray()
    who.text = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        .joinToString("\n") { it.optString("nickname").ifBlank { Str.s("chat.tea_guest") } + "  " + it.optInt("amount") + " 钻" }
}

/** 礼物面板：按分类分页，显示余额；选中后输支付密码，校验通过才送出。 */
internal fun MessageActivity.showGiftPanel() {
    b.plusPanel.visibility = View.GONE
    if (!channelReady()) return
    val g = DialogGiftPanelBinding.inflate(layoutInflater)
    val dialog = Dialog(this).apply { setContentView(g.root) }
    // The balance is written by the loading coroutine below and passed by reference to
    // GiftPassCallback, so a send made after loading sees the fetched value.
    val balance = Ref.IntRef()
    // Holds the products of every category; each tab shows a filtered view of this list.
    val all = mutableListOf<JSONObject>()
    val adapter = GiftAdapter { g.giftSelectedName.text = it.optString("name") + "  " + it.optInt("price") + " 钻" }
    // Four gift tiles per row.
    g.giftGrid.layoutManager = GridLayoutManager(this, 4)
    g.giftGrid.adapter = adapter
    g.giftSend.setOnClickListener { v ->
        val gift = adapter.selected ?: run { toast("请选择礼物"); return@setOnClickListener }
        // A new GiftPassCallback is built for each send and invoked with the password PayPwd last
        // recorded.
        PayPwd.wrap({ GiftPassCallback(this, dialog, gift, balance)(PayPwd.getLastPassword()) }, this).onClick(v)
    }
    dialog.show()
    // Products load after the dialog is shown, so the grid and tabs start empty.
    scope.launch {
        val r = runCatching { ImApi.giftProducts(token) }.getOrNull()
        // A thrown call gives null and the default message; a response without data shows its
        // non-blank "error" text instead.
        val data = r?.optJSONObject("data") ?: run { toast(r?.optString("error")?.ifBlank { null } ?: "礼物加载失败"); return@launch }
        balance.element = data.optInt("balance")
        g.giftBalance.text = "💎 ${balance.element}"
        val arr = data.optJSONArray("products") ?: JSONArray()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { all.add(it) }
        // Tabs are the distinct categories in first-seen order; products without a category form
        // one "" tab, labelled with the gift string.
        val tabs = all.map { it.optString("category") }.distinct()
        val tabViews = tabs.map { tab ->
            TextView(this@showGiftPanel).apply {
                text = tab.ifBlank { Str.s("chat.gift") }
                setPadding(dp(12), dp(6), dp(12), dp(6))
                g.giftTabs.addView(this)
            }
        }
        // Highlights tab i and shows only its products; the adapter's selected gift is not
        // cleared, so a gift picked on another tab can still be sent.
        fun pick(i: Int) {
            tabViews.forEachIndexed { j, t -> t.setBackgroundResource(if (j == i) R.drawable.bg_gift_tab_on else R.drawable.bg_gift_tab) }
            adapter.show(all.filter { it.optString("category") == tabs[i] })
        }
        tabViews.forEachIndexed { i, t -> t.setOnClickListener { pick(i) } }
        // With no products there are no tabs and the grid stays empty.
        if (tabs.isNotEmpty()) pick(0)
    }
}

internal class GiftAdapter(private val onSelect: (JSONObject) -> Unit) : RecyclerView.Adapter<GiftViewHolder>() {
    private val items = mutableListOf<JSONObject>()
    var selected: JSONObject? = null

    /**
     * Replacing the list keeps the current selection.
     */
    fun show(list: List<JSONObject>) { items.clear(); items.addAll(list); notifyDataSetChanged() }

    override fun getItemCount() = items.size
    override fun onCreateViewHolder(p: ViewGroup, t: Int) =
        GiftViewHolder(ItemGiftBinding.inflate(android.view.LayoutInflater.from(p.context), p, false).root)
    override fun onBindViewHolder(holder: GiftViewHolder, pos: Int) {
        val gift = items[pos]
        val v = ItemGiftBinding.bind(holder.itemView)
        v.giftIcon.text = gift.optString("icon").ifBlank { Str.s("chat.gift") }
        v.giftName.text = gift.optString("name")
        v.giftPrice.text = "${gift.optInt("price")} 钻"
        // The comparison is by identity, which works because the items are the same JSONObject
        // instances taken from the panel's list.
        v.giftTile.setBackgroundResource(if (gift === selected) R.drawable.bg_gift_tile_on else R.drawable.bg_gift_tile)
        // A full refresh is needed so the previously selected tile loses its highlight.
        v.giftTile.setOnClickListener { selected = gift; notifyDataSetChanged(); onSelect(gift) }
    }
}

/** 送礼动画：礼物图标放大后淡出，结束后移除浮层。 */
internal fun MessageActivity.playGiftAnim(gift: JSONObject) {
    // The overlay goes into the activity's content frame, above the chat views.
    val host = findViewById<FrameLayout>(android.R.id.content)
    val o = OverlayGiftAnimBinding.inflate(layoutInflater, host, false)
    o.gaIcon.text = gift.optString("icon").ifBlank { Str.s("chat.gift") }
    o.gaText.text = "送出 " + gift.optString("name")
    host.addView(o.root)
    o.gaIcon.scaleX = 0.3f; o.gaIcon.scaleY = 0.3f
    // Two chained 600 ms phases: the icon grows from 0.3 to 1.2, then the whole overlay fades out
    // and is removed, about 1.2 s in total.
    o.gaIcon.animate().scaleX(1.2f).scaleY(1.2f).setDuration(600).withEndAction {
        o.root.animate().alpha(0f).setDuration(600).withEndAction { host.removeView(o.root) }.start()
    }.start()
}

/** 群成员列表。 */
internal fun MessageActivity.showMembers() {
    scope.launch {
        val r = runCatching { ImApi.loadMembers(token, channelId, channelType) }.getOrNull()
        // Anything but an explicit success flag counts as failure; a thrown call gives null and
        // the default message.
        if (r?.optBoolean("success") != true) { toast(r?.optString("error")?.ifBlank { null } ?: "加载成员失败"); return@launch }
        val arr = r.optJSONArray("data") ?: JSONArray()
        val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { it.optString("nickname").ifBlank { Str.s("chat.tea_guest") } }
        val rv = RecyclerView(this@showMembers).apply {
            layoutManager = LinearLayoutManager(this@showMembers)
            adapter = MembersAdapter(rows, this@showMembers)
        }
        // The title carries the member count, for example "（12）" for twelve rows.
        AlertDialog.Builder(this@showMembers).setTitle(Str.s("chat.members") + "（${rows.size}）")
            .setView(rv).setNegativeButton(Str.s("chat.close"), null).show()
    }
}

/** 点头像：成员资料卡，可关注/取关、发私信。 */
internal fun MessageActivity.showMemberCard(uid: String) {
    val u = DialogUserProfileBinding.inflate(layoutInflater)
    val dialog = Dialog(this).apply { setContentView(u.root) }
    val isSelf = uid == myUid
    val isFollowing = Ref.BooleanRef()
    Avatar.style(u.upAvatarLetter, uid)
    // A placeholder name is shown until the card loads.
    u.upName.text = Str.s("chat.tea_guest")
    // The first render uses the Ref's default false follow state; it is redrawn once the real
    // state arrives.
    renderBtn(isSelf, u.upFollowBtn, u.upMsgBtn, isFollowing)
    u.upClose.setOnClickListener { dialog.dismiss() }
    // The toggle shares the isFollowing box, so it sees the loaded state.
    u.upFollowBtn.setOnClickListener { scope.launch { MemberFollowAction(isFollowing, this@showMemberCard, uid, isSelf, u.upFollowBtn).toggleFollow() } }
    // The name is read from the TextView at tap time, so tapping before the card loads passes the
    // placeholder name.
    u.upMsgBtn.setOnClickListener {
        dialog.dismiss()
        // 频道为空时聊天页会先建立私聊频道
        startActivity(Intent(this, MessageActivity::class.java).putExtra("channelId", "").putExtra("channelType", 4)
            .putExtra("channelName", u.upName.text.toString()).putExtra("peerUid", uid))
    }
    dialog.show()
    scope.launch {
        // A failed or empty fetch keeps the placeholder name and letter avatar.
        val d = runCatching { fetchMemberCard(uid) }.getOrNull()?.optJSONObject("data") ?: return@launch
        u.upName.text = d.optString("nickname").ifBlank { Str.s("chat.tea_guest") }
        u.upStats.text = "关注 ${d.optInt("followingCount")} · 粉丝 ${d.optInt("followerCount")}"
        val avatar = d.optString("avatar")
        // The image replaces the letter avatar only when an avatar path is present.
        if (avatar.isNotBlank()) {
            u.upAvatarImg.visibility = View.VISIBLE; u.upAvatarLetter.visibility = View.GONE
            u.upAvatarImg.load(MsgFileLabel.abs(avatar))
        }
        isFollowing.element = d.optBoolean("isFollowing")
        renderBtn(isSelf, u.upFollowBtn, u.upMsgBtn, isFollowing)
    }
}

/*
 * Claims a red packet through ImApi.grabRedPacket and updates the open dialog with the result. A
 * request that throws re-enables the button. An already-claimed or exhausted packet is marked
 * consumed and shows a note fetched from the detail endpoint. An own-packet error closes the
 * dialog. A successful grab shows the amount and reloads the history.
 */
package com.beldelin.tea.mobile

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject

/** Open a red packet: grab it (or learn if already claimed / out), mark UI accordingly. */
internal suspend fun MessageActivity.openRedPacket(
    openBtn: Button,
    amount: TextView,
    sub: TextView,
    dialog: Dialog,
    msg: MessageActivity.Msg
) {
    // 拆开后无论领到还是被抢光/手慢，都隐藏按钮并在金额处显示结果
    fun markConsumed(text: String) {
        openBtn.visibility = View.GONE
        amount.text = text
        amount.visibility = View.VISIBLE
    }
    val resp = runCatching { ImApi.grabRedPacket(token, msg.redPacketId) }.getOrNull()
    // Any exception becomes null and is reported as a network error; re-enabling the button lets
    // the user retry.
    if (resp == null) { toast("网络错误"); openBtn.isEnabled = true; return }
    if (!resp.optBoolean("success", false)) {
        val code = resp.optInt("code", 0); val err = resp.optString("error", "")
        when {
            // 已拆过或已抢完 → 标成已手慢，显示红包留言
            code == 409 || err.contains("already") || err.contains("抢过") || err.contains("抢完") || err.contains("完成") -> {
                // If the detail call throws or lacks data, note stays empty, so the fallbacks
                // below apply.
                val detail = runCatching { ImApi.redPacketDetail(token, msg.redPacketId) }.getOrNull()
                val note = detail?.optJSONObject("data")?.optString("note") ?: ""
                markConsumed("已手慢")
                // Blank notes fall through: first the message's own note, then a fixed text.
                sub.text = "😢 " + note.ifBlank { msg.redPacketNote }.ifBlank { "手慢了，红包已被抢光" }
                sub.visibility = View.VISIBLE
                loadHistory()   // 刷新列表
            }
            // This is checked only after the already-claimed cases, so an error matching both is
            // treated as already claimed.
            err.contains("自己") -> { toast("不能抢自己的红包"); dialog.dismiss() }
            else -> { toast(err.ifBlank { "抢红包失败" }); openBtn.isEnabled = true }
        }
        return
    }
    val data = resp.optJSONObject("data") ?: JSONObject()
    // Missing fields default to 0 and false, so a success with no data shows ¥0.
    val amt = data.optInt("amount", 0); val finished = data.optBoolean("finished", false)
    markConsumed("¥$amt")
    // For example, amount 5 with finished true reads "已领 5 钻 · 手慢了，全部抢光".
    sub.text = "已领 $amt 钻" + if (finished) " · 手慢了，全部抢光" else ""
    sub.visibility = View.VISIBLE
    toast("恭喜，抢到 $amt 钻")
    loadHistory()   // 刷新列表
    // 领取后关闭弹窗时不再做任何处理
    dialog.setOnDismissListener { }
}

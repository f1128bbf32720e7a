/*
 * Checks a typed payment password against the server inside the activity's coroutine scope. On
 * success it closes the dialog and sends the gift using the balance held at that moment. Otherwise
 * it shows a toast.
 */
package com.beldelin.tea.mobile

import android.app.Dialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 支付密码回调 */
internal class GiftPassCallback(
    private val activity: MessageActivity,
    private val dialog: Dialog,
    private val gift: JSONObject,
    private val balance: Ref.IntRef
) : (String) -> Unit {
    override fun invoke(pass: String) {
        activity.scope.launch {
            // A thrown exception becomes null, so a network failure takes the same branch as a
            // rejected password.
            val res = runCatching { ImApi.paypassVerify(activity.token, pass) }.getOrNull()
            if (res?.optBoolean("success", false) == true) {
                dialog.dismiss()
                activity.sendGift(gift, balance.element, GiftSentHandler(activity))
            } else {
                val err = res?.optString("error")?.takeIf { it.isNotEmpty() } ?: "验证失败"
                activity.toast(if (err.contains("未设置") || err.contains("支付密码")) "未设置支付密码，请先在「我的空间-我的-支付密码」设置" else "支付密码错误")
            }
        }
    }
}

/*
 * Puts a password dialog in front of a click. wrap returns a listener that shows a numeric
 * password field. On confirm it stores the trimmed input in _pwd before running the original
 * listener, so that listener can read it through getLastPassword. Cancel does nothing, and an
 * empty input shows a hint toast and skips the original.
 */
package com.beldelin.tea.mobile.media

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.beldelin.tea.mobile.i18n.Str

/**
 * 支付密码：包装点击监听，先弹框输入密码，确认后缓存密码并执行原点击。
 */
object PayPwd {
    /**
     * Volatile so a read from another thread sees the latest confirmed value; it stays set until
     * the next confirm overwrites it.
     */
    @Volatile private var _pwd: String = ""

    /** 读取最近一次输入的支付密码。 */
    @JvmStatic
    fun getLastPassword(): String = _pwd

    private fun dp(ctx: Context, n: Int): Int = (n * ctx.resources.displayMetrics.density).toInt()

    @JvmStatic
    fun wrap(original: View.OnClickListener?, ctx: Context?): View.OnClickListener {
        return View.OnClickListener { v ->
            original ?: return@OnClickListener
            val c = ctx ?: v.context
            try {
                val input = EditText(c).apply {
                    hint = Str.s("chat.pay_password_hint")
                    // Numeric keypad with masked digits.
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    maxLines = 1
                }
                val dp = dp(c, 16)
                val box = LinearLayout(c).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp, dp(c, 8), dp, 0)
                    addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
                // If building or showing the dialog throws, the catch below runs the original
                // click without asking for a password.
                AlertDialog.Builder(c)
                    .setTitle(Str.s("chat.pay_confirm"))
                    .setMessage(Str.s("chat.pay_confirm_msg"))
                    .setView(box)
                    .setPositiveButton(Str.s("chat.confirm_action")) { _, _ ->
                        val pw = input.text?.toString()?.trim() ?: ""
                        // Empty input shows the hint and leaves the original click unrun;
                        // otherwise the password is stored first so the original click can already
                        // read it.
                        if (pw.isEmpty()) { try { Toast.makeText(c, Str.s("chat.pay_password_hint"), Toast.LENGTH_SHORT).show() } catch (e: Throwable) {} }
                        else { _pwd = pw; try { original.onClick(v) } catch (e: Throwable) {} }
                    }
                    .setNegativeButton(Str.s("chat.cancel"), null)
                    .show()
            } catch (e: Throwable) {
                // 出错时直接执行原点击
                try { original.onClick(v) } catch (e1: Throwable) {}
            }
        }
    }
}

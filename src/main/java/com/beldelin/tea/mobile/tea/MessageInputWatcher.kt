/*
 * Switches a button label as the message field changes. Empty or whitespace-only input shows
 * origText at 24sp, and any other input shows 发送 at 15sp.
 */
package com.beldelin.tea.mobile.tea

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

internal class MessageInputWatcher(
    private val plusTv: TextView,
    private val origText: String
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        runCatching {
            // The text is trimmed, so input of only spaces counts as empty.
            val noText = s == null || s.toString().trim().isEmpty()
            plusTv.text = if (noText) origText else "发送"
            plusTv.textSize = if (noText) 24f else 15f
        }
    }
}

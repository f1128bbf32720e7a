/*
 * Switches a button between a green send label and a grey plus label as the watched text goes
 * non-blank or blank.
 */
package com.beldelin.tea.mobile.livekitmeeting

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class SendButtonWatcher(private val send: Button) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Null or whitespace-only text counts as empty, so the button shows the plus.
        val hasText = !s.isNullOrBlank()
        send.text = if (hasText) "发送" else "＋"
        send.setBackgroundColor(Color.parseColor(if (hasText) "#2E7D32" else "#607D8B"))
    }
}

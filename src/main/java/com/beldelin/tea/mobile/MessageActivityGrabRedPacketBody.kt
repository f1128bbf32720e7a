package com.beldelin.tea.mobile

import android.widget.Toast

// Shows the red packet note when it could not be grabbed (already grabbed or empty)
suspend fun MessageActivity.grabRedPacketBody(msg: MessageActivity.Msg, code: Int) {
            val note = runCatching { ImApi.redPacketDetail(token, msg.redPacketId) }
                .getOrNull()?.optJSONObject("data")?.optString("note")?.takeIf { it.isNotEmpty() }
            // Uses the message's own note when the detail call fails or lacks data.
            val finalNote = note ?: msg.redPacketNote
            // 409 is shown as already grabbed; every other code as emptied.
            val already = if (code == 409) "（已抢过）" else "（已抢完）"
            Toast.makeText(this, "🧧 ${finalNote.ifBlank { "微信红包" }}$already", Toast.LENGTH_SHORT).show()
        }

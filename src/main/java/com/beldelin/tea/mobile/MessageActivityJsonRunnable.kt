package com.beldelin.tea.mobile

import org.json.JSONObject

// Runs MessageActivity.handleJsonPayload with a payload kind, message id, content and message
class MessageActivityJsonRunnable(
    private val activity: MessageActivity,
    private val kind: String,
    private val msgId: String,
    private val content: JSONObject,
    private val msg: Any?,
) : Runnable {
    override fun run() {
        // Passes the four captured values through unchanged; msg may be null.
        activity.handleJsonPayload(kind, msgId, content, msg)
    }
}

package com.beldelin.tea.mobile

import org.json.JSONObject

// Runs a MessageActivity callback with two strings, a JSON object and an extra value
class MessageActivityJsonRunnable(
    private val activity: MessageActivity,
    private val str1: String,
    private val str2: String,
    private val json: JSONObject,
    private val value: Any?,
) : Runnable {
    override fun run() {
        // Passes the four captured values through unchanged; value may be null.
        activity.handleJsonPayload(str1, str2, json, value)
    }
}

/*
 * Each step throws on failure, so the first problem skips the remaining steps and ends in a single
 * toast. Success shows a toast and reloads the chat.
 */
package com.beldelin.tea.mobile

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Uploads the picked image, then posts it as an image message to the meeting channel.
internal suspend fun sendImage(activity: MeetingRoomActivity, uri: Uri) {
    try {
        // This is checked first, so no image is read or uploaded when there is no channel to post
        // to.
        if (activity.meetChannelId.isBlank()) throw Exception("会议频道未就绪")
        // The whole image is read into memory, and a null stream becomes an error.
        val bytes = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw Exception("读图失败")
        val up = withContext(Dispatchers.IO) { uploadImage(activity, bytes) }
        if (!up.optBoolean("success", false)) {
            // The server's error field is preferred; otherwise the message uses the first 120
            // characters of the reply.
            throw Exception("上传失败: " + up.optString("error", up.toString().take(120)))
        }
        val data = up.optJSONObject("data") ?: throw Exception("上传无数据")
        val content = JSONObject().apply {
            // Missing upload fields fall back to empty strings or zero rather than failing.
            put("url", data.optString("url"))
            put("name", data.optString("name"))
            put("width", data.optInt("width"))
            put("height", data.optInt("height"))
            put("mime", data.optString("mime"))
            put("thumbUrl", data.optString("thumbUrl"))
            put("ttlHours", data.optLong("ttlHours"))
            put("kind", "image")
        }
        val send = withContext(Dispatchers.IO) { sendContent(activity, content) }
        if (!send.optBoolean("success", false)) {
            throw Exception("发送失败: " + send.optString("error", send.toString().take(120)))
        }
        activity.toast("图片已发送")
        activity.loadChat()
    } catch (e: Throwable) {
        activity.toast("发图失败: ${e.message}")
    }
}

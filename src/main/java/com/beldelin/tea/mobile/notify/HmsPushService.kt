/*
 * Receives HMS push events. New push tokens are registered with the backend using a stored auth
 * token. Call-type data messages open the incoming-call screen. Any other data message becomes a
 * message notification. Both handlers wrap their work in catch-all blocks, so bad input or network
 * errors are dropped.
 */
package com.beldelin.tea.mobile.notify

import android.content.Context
import android.content.Intent
import android.os.Build
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

/**
 * 华为 HMS Push 接收服务。
 *
 * 收到来电消息时直接拉起 IncomingCallActivity。
 */
class HmsPushService : HmsMessageService() {

    // ── Token 刷新 ────────────────────────────────────────────────────────────
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        // The stored auth token t is also required; when none is found, nothing is sent.
        if (token.isNullOrEmpty()) return
        try {
            val t = token()
            if (t.isEmpty()) return
            // 静默上报到后端
            Thread {
                try {
                    val conn = (java.net.URL("https://backend.example/api/push/register")
                        .openConnection() as java.net.HttpURLConnection).apply {
                        requestMethod = "POST"; doOutput = true
                        connectTimeout = 12000; readTimeout = 20000
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Authorization", "Bearer $t")
                    }
                    val body = """{"token":"$token","platform":"hms"}"""
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    conn.responseCode
                } catch (_: Throwable) {}
            }.start()
        } catch (_: Throwable) {}
    }

    // ── 收到透传消息 ──────────────────────────────────────────────────────────
    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        try {
            // data 字段是后端发送时填的 JSON 字符串
            val dataJson = message?.data ?: ""
            // Missing or malformed data falls back to an empty object. Every optString below then
            // yields its default, and an empty type leads to the plain-message branch with the
            // default title.
            val obj = try { org.json.JSONObject(dataJson) } catch (_: Throwable) { org.json.JSONObject() }
            val type     = obj.optString("type")
            val title    = obj.optString("title")
            val bodyText = obj.optString("body")
            // Each field tries the camelCase key first and the snake_case key second. callType
            // falls back to "audio" when neither key is present.
            val fromUid  = obj.optString("fromUid", obj.optString("from_uid"))
            val callType = obj.optString("callType", obj.optString("call_type", "audio"))
            val callId    = obj.optString("callId", obj.optString("call_id"))
            val channelId = obj.optString("channelId", obj.optString("channel_id"))

            // ── 来电: 拉起来电界面 ──
            if (type == "call" || type == "video_call" || type == "audio_call") {
                // 先尝试启动 IncomingCallActivity
                val intent = Intent().apply {
                    // The activity is named by a string within this package, so it resolves only
                    // at runtime. NEW_TASK is needed because a service has no task to start an
                    // activity into.
                    setClassName(packageName, "com.beldelin.tea.mobile.IncomingCallActivity")
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    )
                    // The uid goes out under both key spellings; video is true for any callType
                    // except "audio".
                    putExtra("fromUid", fromUid)
                    putExtra("from_uid", fromUid)
                    putExtra("callType", callType)
                    putExtra("video", callType != "audio")
                    putExtra("callId", callId)
                    putExtra("channelId", channelId)
                    putExtra("fromPush", true)
                }
                try {
                    startActivity(intent)
                    // Android 10+ 后台启动 Activity 可能被系统静默拦截，同时发来电通知
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        NotifHelper.showMessage(
                            this, "来电",
                            "有新的${if (callType == "audio") "语音" else "视频"}呼叫",
                            1, NotifHelper.NOTIF_ID_CALL
                        )
                    }
                } catch (_: Throwable) {
                    // Activity 启动失败时降级为通知
                    NotifHelper.showMessage(
                        this, "来电",
                        "有新的${if (callType == "audio") "语音" else "视频"}呼叫",
                        1, NotifHelper.NOTIF_ID_CALL
                    )
                }
                // Returning here keeps a call message from also producing the generic message
                // notification below.
                return
            }

            // ── 普通消息: 发通知 ──
            val displayTitle = title.ifEmpty { "新消息" }
            // By default this posts under NOTIF_ID_MESSAGE, so a newer message replaces the
            // previous notification; the unread count is fixed at 1.
            NotifHelper.showMessage(this, displayTitle, bodyText, 1)
        } catch (_: Throwable) {}
    }

    /**
     * Same lookup as the crash logger uses: the first preference value longer than 40 characters
     * with the fixed prefix, or empty when none matches.
     */
    private fun token(): String {
        for ((_, v) in getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).all) {
            val s = v?.toString() ?: continue
            if (s.length > 40 && s.startsWith("eyJ")) return s
        }
        return ""
    }
}

/*
 * Shows a full-screen incoming-call prompt that can appear over the lock screen, plays the default
 * ringtone with looping vibration, and lets the user accept or reject. In the background, a
 * coroutine first resolves a separate signal channel for the call and then polls both that channel
 * and the direct channel until the peer ends the call. Accepting sends accept messages and opens
 * CallActivity, while rejecting sends reject messages and closes. The finished flag is shared by
 * the click handlers, the polling loop and onDestroy, and it stops any of them from acting twice.
 */
package com.beldelin.tea.mobile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.fix.ResolvedCalls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 来电全屏界面：「接听 / 拒绝」两个按钮。
 * 接听时先发送 accept 再打开 CallActivity；拒绝时发送 reject 后关闭。
 */
class IncomingCallActivity : AppCompatActivity() {
    companion object {
        /**
         * Held in the companion object so it is shared across instances; startRing stops a
         * ringtone left by an earlier instance before storing the new one.
         */
        private var activeRingtone: android.media.Ringtone? = null
    }

    private lateinit var scope: CoroutineScope
    /**
     * Filled from the launching intent in onCreate and passed on to CallActivity when the call is
     * accepted.
     */
    var callId = ""; var fromUid = ""; var channelId = ""; var video = false
    private var sigChannelId = ""          // 本次通话的信令频道
    private var finished = false           // 已处理（接听/拒绝/对方取消），防止重复点击与重复跳转

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 锁屏时也能显示来电界面并点亮屏幕
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // The scope runs on the main thread and uses a SupervisorJob, so one failed child does not
        // cancel its siblings; onDestroy cancels the whole scope.
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

        callId = intent.getStringExtra("callId") ?: ""
        fromUid = intent.getStringExtra("fromUid") ?: ""
        // A missing extra counts as a video call.
        video = intent.getBooleanExtra("video", true)
        channelId = intent.getStringExtra("channelId") ?: ""
        // Without an authorName extra, the name falls back to the first 8 characters of fromUid,
        // or the whole uid if it is shorter.
        val authorName = intent.getStringExtra("authorName") ?: fromUid.take(8)

        setContentView(R.layout.activity_incoming_call)
        findViewById<TextView>(R.id.icName).text = authorName
        findViewById<TextView>(R.id.icStatus).text = if (video) "邀请你视频通话" else "邀请你语音通话"

        findViewById<Button>(R.id.btnIcAccept).setOnClickListener {
            // The accept path sets finished inside acceptAndOpen, and the reject path sets it here
            // before its other steps, so a second tap on either button is ignored.
            if (finished) return@setOnClickListener; stopRing(); acceptAndOpen(authorName)
        }
        findViewById<Button>(R.id.btnIcReject).setOnClickListener {
            if (finished) return@setOnClickListener; finished = true; stopRing(); reject(); finish()
        }

        // 开始响铃 + 振动 + 同时监听对方是否取消（取消就自动关闭）
        startRing()
        val token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
            .getString("***", "") ?: ""
        // If resolving the signal channel throws, the error is swallowed and watchCancellation
        // still runs, watching the direct channel only.
        scope.launch {
            try {
                val sig = withContext(Dispatchers.IO) { ImApi.rtcSignalChannel(token, callId, fromUid) }
                // This stays blank when the response has no data.channelId, and a blank value
                // disables every later use of the signal channel.
                sigChannelId = sig.optJSONObject("data")?.optString("channelId") ?: ""
            } catch (_: Exception) {}
            try { watchCancellation() } catch (_: Exception) {}
        }
    }

    /** 接听：先发 accept 信令，再切到通话界面。finished 防止重复处理。 */
    private fun acceptAndOpen(authorName: String) {
        val token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
            .getString("***", "") ?: ""
        finished = true                                       // 接下来交给 CallActivity
        ResolvedCalls.mark(this, callId)                     // 标记该来电已处理
        scope.launch {
            val payload = JSONObject().apply {
                put("kind", "call"); put("action", "accept")
                put("callId", callId); put("video", video)
            }
            val deliveredToSignal = sendSignal(token, payload)
            // sendSignal returns false both on failure and when the signal channel is unknown.
            // Only the unknown case aborts: a blank sigChannelId shows a toast and closes without
            // opening CallActivity, while a failed send on a known channel still carries on.
            if (!deliveredToSignal) {
                if (sigChannelId.isBlank()) { toast("呼叫信息缺失"); finish(); return@launch }
            }
            // The accept message is also copied to the direct channel whenever one is known, and
            // errors there are ignored.
            if (channelId.isNotBlank()) {
                try {
                    withContext(Dispatchers.IO) { ImApi.sendRaw(token, channelId, 4, 1, JSONObject().apply {
                        put("kind", "call"); put("action", "accept"); put("callId", callId); put("video", video)
                    }) }
                } catch (_: Throwable) {}
            }
            // The coroutine already runs on Main, so this just posts the hand-off. The screen
            // closes right after starting CallActivity with the same call details and
            // incoming=true.
            runOnUiThread {
                val intent = Intent(this@IncomingCallActivity, CallActivity::class.java).apply {
                    putExtra("peerUid", fromUid)
                    putExtra("channelId", channelId)
                    putExtra("peerName", authorName)
                    putExtra("video", video)
                    putExtra("incoming", true)
                    putExtra("callId", callId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent); finish()
            }
        }
    }

    /** 在信令频道发送一条消息，返回服务端是否成功；信令频道未知时直接返回 false。 */
    private suspend fun sendSignal(token: String, payload: JSONObject): Boolean {
        // With no signal channel there is nothing to send to, so the result counts as not
        // delivered.
        if (sigChannelId.isBlank()) return false
        return try {
            // Delivery counts only when the response has success set to true; a missing field or
            // any exception gives false.
            withContext(Dispatchers.IO) { ImApi.sendRaw(token, sigChannelId, 4, 1, payload) }
                .optBoolean("success", false)
        } catch (_: Exception) { false }
    }

    /** 拒绝：在信令频道和私聊频道各发一条 reject。 */
    private fun reject() {
        val token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
            .getString("***", "") ?: ""
        // Both registries are marked before the network sends start, so the call counts as handled
        // even if the sends fail.
        IncomingCallService.markSeen(callId)                 // 拒绝也算已处理
        ResolvedCalls.mark(this, callId)
        scope.launch {
            // Each channel gets its own reject message, and a failure on one does not stop the
            // other.
            if (sigChannelId.isNotBlank()) {
                try {
                    withContext(Dispatchers.IO) { ImApi.sendRaw(token, sigChannelId, 4, 1, JSONObject().apply {
                        put("kind", "call"); put("action", "reject"); put("callId", callId)
                    }) }
                } catch (_: Throwable) {}
            }
            if (channelId.isNotBlank()) {
                try {
                    withContext(Dispatchers.IO) { ImApi.sendRaw(token, channelId, 4, 1, JSONObject().apply {
                        put("kind", "call"); put("action", "reject"); put("callId", callId)
                    }) }
                } catch (_: Throwable) {}
            }
        }
    }

    /** 轮询拉取信令消息，发现 callId 对应的 cancel/hangup/reject/end（对方发的）就自动关闭。 */
    private suspend fun watchCancellation() {
        val token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
            .getString("***", "") ?: ""
        // 先取自己的 uid，用来区分「对方的取消」和「自己发出的 accept / reject」
        val myUid = try {
            // If this lookup fails, myUid stays blank and only messages with a blank sender are
            // filtered out, so this device's own accept or reject could also end the screen.
            ImApi.imToken(token).optJSONObject("data")?.optString("uid") ?: ""
        } catch (_: Throwable) { "" }
        // The loop checks finished once per round. An accept, a reject or onDestroy stops it at
        // the next check, and scope cancellation also interrupts the delay.
        while (!finished) {
            delay(2000)
            val sig = try {
                // An unknown channel or a failed fetch gives an empty array, so that source adds
                // nothing to this round.
                if (sigChannelId.isBlank()) JSONArray() else {
                    val r = withContext(Dispatchers.IO) { ImApi.history(token, sigChannelId, 4, 0) }
                    val data = r.optJSONObject("data")
                    data?.optJSONArray("messages") ?: JSONArray()
                }
            } catch (_: Exception) { JSONArray() }
            val dmMsgs = try {
                if (channelId.isBlank()) JSONArray() else {
                    val r = withContext(Dispatchers.IO) { ImApi.history(token, channelId, 4, 0) }
                    val data = r.optJSONObject("data")
                    data?.optJSONArray("messages") ?: JSONArray()
                }
            } catch (_: Exception) { JSONArray() }
            // Signal messages are scanned before direct-channel messages, and the first match from
            // either ends the watch.
            for (arr in listOf(sig, dmMsgs)) {
                for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i)
                    // 只有对方发来的才算；自己发的 accept / reject 不应触发结束
                    val fromUid = m.optString("from_uid")
                    if (fromUid.isBlank() || fromUid == myUid) continue
                    // The call payload is read from the nested content.content object, or from
                    // content itself when it is not wrapped; any other shape is skipped.
                    val cRaw = m.opt("content")
                    // For example, content {"content":{"kind":"call"}} yields the inner object,
                    // content {"kind":"call"} is used as it is, and a plain string is skipped.
                    val cObj: Any? = if (cRaw is JSONObject) (cRaw.optJSONObject("content") ?: cRaw) else cRaw
                    val cj = cObj as? JSONObject ?: continue
                    if (cj.optString("kind") != "call" || cj.optString("callId") != callId) continue
                    when (cj.optString("action")) {
                        "cancel", "hangup", "reject", "end" -> {
                            ResolvedCalls.mark(this, callId); stopRing()
                            // The return ends the loop, so finish and the toast happen once.
                            withContext(Dispatchers.Main) { toast("对方已结束通话"); finish() }
                            return
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /** 响铃 + 振动。用系统默认来电铃声，振动循环直到停止。 */
    private fun startRing() {
        try {
            val uri = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_RINGTONE)
            val r = android.media.RingtoneManager.getRingtone(this, uri)
            // The old ringtone is stopped and replaced only when a new one was obtained; a null
            // ringtone leaves activeRingtone unchanged.
            if (r != null) { activeRingtone?.stop(); r.play(); activeRingtone = r }
        } catch (_: Throwable) {}
        try {
            val vib = getSystemService(VIBRATOR_SERVICE) as? android.os.Vibrator
            if (vib != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The pattern waits 0 ms, vibrates 800 ms, pauses 400 ms and vibrates 800 ms
                // again. A repeat index of 0 restarts it from the start until cancel is called,
                // and devices below API 26 get no vibration.
                val effect = android.os.VibrationEffect.createWaveform(
                    longArrayOf(0, 800, 400, 800), 0)  // 0=循环振动
                vib.vibrate(effect)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Each step is guarded separately, so a failure to stop the sound still lets vibration be
     * cancelled. Clearing the shared field lets a later startRing start fresh.
     */
    private fun stopRing() {
        try { activeRingtone?.stop() } catch (_: Throwable) {}
        try { (getSystemService(VIBRATOR_SERVICE) as? android.os.Vibrator)?.cancel() } catch (_: Throwable) {}
        activeRingtone = null
    }

    /**
     * Marking the call here covers every way of leaving the screen, including the back button and
     * system finish, as long as a callId was supplied.
     */
    override fun onDestroy() { finished = true
        if (callId.isNotBlank()) ResolvedCalls.mark(this, callId)
        scope.cancel(); stopRing(); super.onDestroy()
    }

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
}
